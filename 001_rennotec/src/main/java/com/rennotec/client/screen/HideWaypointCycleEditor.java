/*
 * Shows the configured hide-waypoint cycle thresholds as a row of labelled blocks joined by
 * arrows, with an add button, and lets the user reorder, edit, add and delete them. Each frame
 * re-reads and normalizes the config array into cycle, rebuilds the parallel blockX/blockW layout
 * arrays, then draws the blocks, a help line and an optional delete popup. Mouse and key handlers
 * act on this shared state in priority order: an open inline editor, then the delete popup, the
 * add button, and finally the clicked block. Every change goes through applyCycle, which
 * normalizes the array, writes it back to ModConfig, derives the distance threshold and saves.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.HideWaypointCycle;
import com.rennotec.client.ModConfig;
import com.rennotec.client.compat.ClientScreenCompat;
import com.rennotec.client.compat.CompatAbstractWidget;
import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.compat.SdlInputCompat;

import java.util.ArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Entry 0 of the cycle is fixed in place: every drag, menu and delete path checks for an index
 * above 0, so only later entries can move or be removed.
 */
final class HideWaypointCycleEditor extends CompatAbstractWidget {
    /**
     * Shared height of blocks, the add button and the hit band used by blockAt; labels sit 7 px
     * below its top.
     */
    private static final int BLOCK_H = 22;
    private static final int BUTTON_W = 24;
    private static final int GAP = 8;
    private static final int INDICATOR_W = 18;
    private static final int EDGE_PAD = 6;
    private static final int MENU_W = 74;
    private static final int MENU_H = 20;
    /**
     * Length of the wobble played on a block whose deletion was refused.
     */
    private static final long DENIED_SHAKE_MS = 280L;

    private final ModConfig config;
    /**
     * Holds the last normalized copy of the config array. Its indices line up with blockX and
     * blockW after each refreshLayout.
     */
    private int[] cycle;
    /**
     * Parallel per-slot layout arrays rebuilt by refreshLayout. They start empty, so blockAt finds
     * no block until the first layout runs.
     */
    private int[] blockX = new int[0];
    private int[] blockW = new int[0];
    private int blocksY;
    private int addX;
    private int addY;

    /**
     * Delete popup state: whether it is shown, which block it targets, and its top-left corner as
     * computed by openDeleteMenu.
     */
    private boolean deleteMenuOpen;
    private int deleteMenuIndex = -1;
    private int deleteMenuX;
    private int deleteMenuY;

    /**
     * An editingIndex of -1 means no inline edit. editingCaret and editingAnchor are character
     * offsets into editingText, and editingSelectionAll overrides both so that the whole text
     * counts as selected.
     */
    private int editingIndex = -1;
    private String editingText = "";
    private int editingCaret;
    private int editingAnchor;
    private boolean editingSelectionAll;
    private boolean editingMouseSelecting;

    /**
     * draggingIndex stays -1 when idle and is only ever set to a block above 0. dragMoved becomes
     * true once the pointer has travelled more than 3 px, and only then does a release reorder the
     * cycle.
     */
    private int draggingIndex = -1;
    private boolean dragMoved;
    private double dragStartX;
    private double dragCurrentX;
    private int dragTargetIndex = -1;
    /**
     * A deniedShakeAtMs of 0 means no shake is running; deniedShakeOffset clears both fields when
     * the animation ends.
     */
    private int deniedShakeIndex = -1;
    private long deniedShakeAtMs;

    /**
     * The height is floored at 54 so the block row and help line fit. cycle is read straight away,
     * but the layout arrays stay empty until a setter or the first render calls refreshLayout.
     */
    HideWaypointCycleEditor(int x, int y, int width, int height, ModConfig config) {
        super(x, y, width, Math.max(54, height), Component.literal("Hide waypoint cycle options"));
        this.config = config;
        this.cycle = currentCycle();
    }

    /**
     * Every geometry setter re-runs refreshLayout so the hit-test arrays follow the new bounds
     * immediately, not only on the next frame.
     */
    @Override
    public void setWidth(int width) {
        super.setWidth(width);
        refreshLayout();
    }

    @Override
    public void setHeight(int height) {
        // Applies the same 54 px floor as the constructor.
        CompatWidget.setHeight(this, Math.max(54, height));
        refreshLayout();
    }

    @Override
    public void setY(int y) {
        super.setY(y);
        refreshLayout();
    }

    @Override
    public void setX(int x) {
        super.setX(x);
        refreshLayout();
    }

    @Override
    public void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        cycle = currentCycle();
        refreshLayout();
        Font font = Minecraft.getInstance().font;
        int x = getX();
        int y = getY();
        int w = getWidth();
        int h = getHeight();

        g.fill(x, y, x + w, y + h, 0x1A000000);
        GuiCompat.renderOutline(g, x, y, w, h, 0x24FFFFFF);

        renderBlocks(g, font, mouseX, mouseY);
        renderHelp(g, font);

        if (deleteMenuOpen) {
            renderDeleteMenu(g, font, mouseX, mouseY);
        }
    }

    private void renderBlocks(GuiGraphics g, Font font, int mouseX, int mouseY) {
        // The preview is shown only after a real drag. Slots keep their fixed positions, the
        // dragged block's slot becomes an empty drop outline, and the block itself floats under
        // the pointer.
        boolean dragging = draggingIndex > 0 && dragMoved;
        if (dragging) {
            int[] order = previewOrder();
            for (int slot = 0; slot < order.length; slot++) {
                if (slot > 0) {
                    renderArrowBetween(g, font, blockX[slot - 1], blockW[slot - 1], blockX[slot]);
                }
                int index = order[slot];
                if (index == draggingIndex) {
                    renderDropSlot(g, slot);
                } else {
                    renderBlock(g, font, index, blockX[slot] + deniedShakeOffset(index), blocksY, blockW[index], mouseX, mouseY, false);
                }
            }
            // Centers the floating block on the pointer: with dragCurrentX 200 and width 92 it is
            // drawn from x 154.
            int drawX = (int) Math.round(dragCurrentX - blockW[draggingIndex] / 2.0);
            renderBlock(g, font, draggingIndex, drawX, blocksY, blockW[draggingIndex], mouseX, mouseY, true);
        } else {
            for (int i = 0; i < cycle.length; i++) {
                if (i > 0) {
                    renderArrowBetween(g, font, blockX[i - 1], blockW[i - 1], blockX[i]);
                }
                renderBlock(g, font, i, blockX[i] + deniedShakeOffset(i), blocksY, blockW[i], mouseX, mouseY, false);
            }
        }

        // Five entries is the cap. mouseClicked checks the same limit, so a disabled button also
        // ignores clicks.
        boolean addEnabled = cycle.length < 5;
        boolean addHovered = addEnabled && mouseX >= addX && mouseX <= addX + BUTTON_W
                && mouseY >= addY && mouseY <= addY + BLOCK_H;
        int addBg = addEnabled ? (addHovered ? 0x8A404040 : 0x70303030) : 0x20101010;
        g.fill(addX, addY, addX + BUTTON_W, addY + BLOCK_H, addBg);
        GuiCompat.renderOutline(g, addX, addY, BUTTON_W, BLOCK_H, addHovered ? 0x80FFFFFF : 0x55FFFFFF);
        g.drawCenteredString(font, Component.literal("+"), addX + BUTTON_W / 2, addY + 7, addEnabled ? 0xFFFFFFFF : 0xFF8FA0B3);
    }

    /**
     * Floating (dragged) blocks get a bluish fill and always use the bright border. The block
     * being edited shows the edit box in place of its label.
     */
    private void renderBlock(GuiGraphics g, Font font, int index, int x, int y, int w, int mouseX, int mouseY, boolean floating) {
        boolean hovered = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + BLOCK_H;
        int bg = floating ? 0xAA3A4A58 : (hovered ? 0x8A404040 : 0x70303030);
        int border = hovered || floating ? 0x80FFFFFF : 0x55FFFFFF;
        g.fill(x, y, x + w, y + BLOCK_H, bg);
        GuiCompat.renderOutline(g, x, y, w, BLOCK_H, border);
        g.hLine(x + 1, x + w - 2, y + 1, 0x20FFFFFF);

        if (editingIndex == index) {
            renderInlineEditBox(g, font, x, y, w);
        } else {
            renderBlockLabel(g, font, cycle[index], x, y, w);
        }
    }

    /**
     * Positive values are drawn as "Show Within Nm" in three pieces so that the number and unit
     * can be blue. If that does not fit within w - 8, a shorter white "Within Nm" is centered and
     * clipped instead. Values of 0 or below use HideWaypointCycle.label.
     */
    private void renderBlockLabel(GuiGraphics g, Font font, int value, int x, int y, int w) {
        int textY = y + 7;
        if (value > 0) {
            String prefix = "Show Within ";
            String number = Integer.toString(value);
            String suffix = "m";
            int totalW = font.width(prefix) + font.width(number) + font.width(suffix);
            // Centers the text with a minimum left inset of 4: with w 92 and totalW 80 the text
            // starts at x + 6.
            int textX = x + Math.max(4, (w - totalW) / 2);
            if (totalW <= w - 8) {
                g.drawString(font, Component.literal(prefix), textX, textY, 0xFFFFFFFF, false);
                textX += font.width(prefix);
                g.drawString(font, Component.literal(number), textX, textY, 0xFF4C9AFF, false);
                textX += font.width(number);
                g.drawString(font, Component.literal(suffix), textX, textY, 0xFF4C9AFF, false);
            } else {
                drawCenteredClipped(g, font, "Within " + number + suffix, x + 5, textY, w - 10, 0xFFFFFFFF);
            }
        } else {
            drawCenteredClipped(g, font, HideWaypointCycle.label(value), x + 5, textY, w - 10, 0xFFFFFFFF);
        }
    }

    /**
     * Truncates with "..." only when the block is wider than the ellipsis itself, then centers the
     * text. The left offset never goes negative, so overlong text starts at x.
     */
    private void drawCenteredClipped(GuiGraphics g, Font font, String raw, int x, int y, int w, int color) {
        String text = raw == null ? "" : raw;
        String ellipsis = "...";
        if (font.width(text) > w && w > font.width(ellipsis)) {
            text = font.plainSubstrByWidth(text, w - font.width(ellipsis)) + ellipsis;
        }
        int tx = x + Math.max(0, (w - font.width(text)) / 2);
        g.drawString(font, Component.literal(text), tx, y, color, false);
    }

    /**
     * The number and its "m" suffix are centered as one unit. The selection highlight spans
     * selectionStart to selectionEnd, and the caret appears only when nothing is selected.
     */
    private void renderInlineEditBox(GuiGraphics g, Font font, int blockLeft, int blockTop, int blockWidth) {
        String raw = editingText == null ? "" : editingText;
        String suffix = "m";

        int[] rect = inlineEditRect(font, blockLeft, blockTop, blockWidth);
        int bx = rect[0], by = rect[1], bw = rect[2], bh = rect[3];

        g.fill(bx, by, bx + bw, by + bh, 0xB0101010);
        GuiCompat.renderOutline(g, bx, by, bw, bh, 0xCC69B0FF);

        int textX = bx + Math.max(3, (bw - font.width(raw + suffix)) / 2);
        int textY = by + Math.max(0, (bh - font.lineHeight) / 2);

        // Selection highlight
        int selStart = selectionStart();
        int selEnd = selectionEnd();
        if (selEnd > selStart && !raw.isEmpty()) {
            int sx0 = textX + font.width(raw.substring(0, selStart));
            int sx1 = textX + font.width(raw.substring(0, selEnd));
            g.fill(sx0 - 1, textY - 1, sx1 + 1, textY + font.lineHeight, 0x904C8FD8);
        }

        g.drawString(font, Component.literal(raw), textX, textY, 0xFF4C9AFF, false);
        g.drawString(font, Component.literal(suffix), textX + font.width(raw), textY, 0xFF4C9AFF, false);

        // Blinking caret if no selection
        if (selectionCollapsed()) {
            long now = System.currentTimeMillis();
            // Gives a 450 ms on, 450 ms off blink driven by wall-clock time, with no per-widget
            // timer.
            if ((now / 450L) % 2L == 0L) {
                // The caret is clamped because editingCaret is not clamped when it is set.
                int caret = Mth.clamp(editingCaret, 0, editingText.length());
                int caretX = textX + font.width(editingText.substring(0, caret));
                g.fill(caretX, textY - 1, caretX + 1, textY + font.lineHeight, 0xFFFFFFFF);
            }
        }
    }

    /**
     * Placed 8 px below the block row, which together with GAP fits inside the 54 px minimum
     * height.
     */
    private void renderHelp(GuiGraphics g, Font font) {
        int textX = getX() + EDGE_PAD;
        int y = blocksY + BLOCK_H + 8;
        g.drawString(font, Component.literal("Drag to reorder. Double-click to edit. Right-click to delete."), textX, y, 0xFF8FA0B3, false);
    }

    /**
     * The whole popup is a single Delete action; hovering tints it red.
     */
    private void renderDeleteMenu(GuiGraphics g, Font font, int mouseX, int mouseY) {
        boolean hovered = mouseX >= deleteMenuX && mouseX <= deleteMenuX + MENU_W
                && mouseY >= deleteMenuY && mouseY <= deleteMenuY + MENU_H;
        g.fill(deleteMenuX, deleteMenuY, deleteMenuX + MENU_W, deleteMenuY + MENU_H, 0xE0101010);
        if (hovered) {
            g.fill(deleteMenuX + 1, deleteMenuY + 1, deleteMenuX + MENU_W - 1, deleteMenuY + MENU_H - 1, 0x33FF6666);
        }
        GuiCompat.renderOutline(g, deleteMenuX, deleteMenuY, MENU_W, MENU_H, 0x80FF7777);
        g.drawString(font, Component.literal("Delete"), deleteMenuX + 8, deleteMenuY + 6, 0xFFFFA0A0, false);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event == null || !active || !visible) {
            return false;
        }
        double mx = event.x();
        double my = event.y();

        // While editing, every click is consumed. A left click inside the box places the caret: a
        // double-click selects all, a single click starts a mouse selection anchored there. A left
        // click elsewhere commits, and any other button cancels.
        if (editingIndex >= 0) {
            if (SdlInputCompat.legacyMouseButton(event) == 0 && inlineEditContains(mx, my)) {
                int pos = inlineEditCaretForX(mx);
                this.editingCaret = pos;
                this.editingAnchor = doubleClick ? 0 : pos;
                this.editingSelectionAll = doubleClick;
                this.editingMouseSelecting = !doubleClick;
                return true;
            }
            if (SdlInputCompat.legacyMouseButton(event) == 0) {
                commitEdit();
                return true;
            }
            cancelEdit();
            return true;
        }

        // With the popup open, a left click on it deletes the block or, if canDeleteBlock refuses,
        // shakes it. Any other click only closes the popup and is consumed, so it does not also
        // act on blocks.
        if (deleteMenuOpen) {
            if (SdlInputCompat.legacyMouseButton(event) == 0 && mx >= deleteMenuX && mx <= deleteMenuX + MENU_W
                    && my >= deleteMenuY && my <= deleteMenuY + MENU_H) {
                if (canDeleteBlock(deleteMenuIndex)) {
                    applyCycle(HideWaypointCycle.deleteAt(cycle, deleteMenuIndex, config.hideWaypointsDistanceThreshold));
                } else {
                    beginDeniedShake(deleteMenuIndex);
                }
                deleteMenuOpen = false;
                return true;
            }
            deleteMenuOpen = false;
            return true;
        }

        // The click is consumed even when the cycle is full, so it never reaches the block hit
        // test.
        if (SdlInputCompat.legacyMouseButton(event) == 0 && mx >= addX && mx <= addX + BUTTON_W && my >= addY && my <= addY + BLOCK_H) {
            if (cycle.length < 5) {
                applyCycle(HideWaypointCycle.addNextThreshold(cycle, config.hideWaypointsDistanceThreshold));
            }
            return true;
        }

        // Clicks outside every block fall through to the default widget handling.
        int block = blockAt(mx, my);
        if (block < 0) {
            return super.mouseClicked(event, doubleClick);
        }
        // A right-click (legacy button 1) opens the popup only for blocks after the first, but is
        // consumed either way.
        if (SdlInputCompat.legacyMouseButton(event) == 1) {
            if (block > 0) openDeleteMenu(block);
            return true;
        }
        if (SdlInputCompat.legacyMouseButton(event) == 0) {
            // Double-click opens the editor unless the entry is -1; entries of -1 cannot be edited
            // here.
            if (doubleClick && cycle[block] != -1) {
                beginEdit(block);
                return true;
            }
            // A plain left press on a movable block only arms the drag; nothing changes until
            // mouseDragged passes the 3 px threshold.
            if (block > 0) {
                draggingIndex = block;
                dragStartX = mx;
                dragCurrentX = mx;
                dragMoved = false;
                this.setFocused(true);
            }
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (editingIndex >= 0) {
            if (event != null && SdlInputCompat.legacyMouseButton(event) == 0 && editingMouseSelecting) {
                this.editingCaret = inlineEditCaretForX(event.x());
                this.editingSelectionAll = false;
            }
            return true;
        }

        if (event != null && SdlInputCompat.legacyMouseButton(event) == 0 && draggingIndex > 0) {
            dragCurrentX = event.x();
            if (Math.abs(dragCurrentX - dragStartX) > 3.0) {
                dragMoved = true;
            }
            dragTargetIndex = insertionIndexFor(event.x());
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (editingIndex >= 0 && event != null && SdlInputCompat.legacyMouseButton(event) == 0) {
            this.editingMouseSelecting = false;
            if (this.editingCaret == this.editingAnchor) {
                this.editingSelectionAll = false;
            }
            return true;
        }

        if (event != null && SdlInputCompat.legacyMouseButton(event) == 0 && draggingIndex > 0) {
            if (dragMoved) {
                // Falls back to computing the target from the release point when no valid target
                // above 0 was recorded during the drag.
                int target = dragTargetIndex > 0 ? dragTargetIndex : insertionIndexFor(event.x());
                applyCycle(HideWaypointCycle.move(cycle, draggingIndex, target, config.hideWaypointsDistanceThreshold));
            }
            draggingIndex = -1;
            dragMoved = false;
            dragTargetIndex = -1;
            return true;
        }
        return super.mouseReleased(event);
    }

    // Key values are SDL scancodes: 40/88 Enter, 41 Escape, 4 A, 80/79 Left/Right,
    // 74/77 Home/End, 82/81 Up/Down, 42 Backspace, 76 Delete.
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (editingIndex < 0 || event == null) {
            return super.keyPressed(event);
        }
        int key = event.key();
        if (key == 40 || key == 88) {
            commitEdit();
            return true;
        }
        if (key == 41) {
            cancelEdit();
            return true;
        }
        if (UiInputUtil.isCtrlDown() && key == 4) {
            editingAnchor = 0;
            editingSelectionAll = true;
            editingCaret = editingText.length();
            return true;
        }
        // With a selection and no Shift, Left/Home collapse it to its start and Right/End to its
        // end, without moving further. Otherwise UiSliderUtil.inlineEditMoveCaret moves the caret;
        // Shift keeps the old anchor to extend the selection, and without Shift the anchor follows
        // the caret.
        if (key == 80 || key == 79 || key == 74 || key == 77) {
            if (hasSelection() && !UiInputUtil.isShiftDown()) {
                int start = selectionStart();
                int end = selectionEnd();
                editingCaret = (key == 80 || key == 74) ? start : end;
                editingAnchor = editingCaret;
                editingSelectionAll = false;
                return true;
            }
            int oldCaret = editingCaret;
            editingSelectionAll = false;
            editingCaret = UiSliderUtil.inlineEditMoveCaret(editingText, editingCaret, key);
            if (UiInputUtil.isShiftDown()) {
                if (editingAnchor < 0) editingAnchor = oldCaret;
            } else {
                editingAnchor = editingCaret;
            }
            return true;
        }
        // Up adds 1 and Down subtracts 1 from the typed value, clamped to 0..100000, and the
        // result is then fully selected.
        if (key == 82 || key == 81) {
            stepEditValue(key == 82 ? 1 : -1);
            return true;
        }
        if (key == 42) {
            deleteEditCharBeforeCaret();
            return true;
        }
        if (key == 76) {
            deleteEditCharAtCaret();
            return true;
        }
        // Keys that UiSliderUtil maps to no text return null and are swallowed by the final
        // return.
        String text = UiSliderUtil.inlineNumberKeyText(key, false, false);
        if (text != null) {
            insertEditText(text);
            return true;
        }
        return true;
    }

    @Override
    public void setFocused(boolean focused) {
        if (!focused && editingIndex >= 0) {
            commitEdit();
            return;
        }
        super.setFocused(focused);
    }

    /**
     * Negative entries start from "0". The whole text is selected with the caret at the end, any
     * drag or popup is dropped, and the current screen is asked to focus this widget so key events
     * reach keyPressed.
     */
    private void beginEdit(int index) {
        editingIndex = index;
        editingText = Integer.toString(Math.max(0, cycle[index]));
        editingCaret = editingText.length();
        editingAnchor = 0;
        editingSelectionAll = true;
        editingMouseSelecting = false;

        draggingIndex = -1;
        dragMoved = false;
        dragTargetIndex = -1;
        deleteMenuOpen = false;

        Minecraft mc = Minecraft.getInstance();
        if (mc != null && ClientScreenCompat.screen(mc) != null) {
            ClientScreenCompat.screen(mc).setFocused(this);
        }
        super.setFocused(true);
    }

    /**
     * Blank text counts as 0 and values are clamped to 0..100000, so "250000" is stored as 100000.
     * Text that fails to parse, including digits beyond int range such as "99999999999", leaves
     * the cycle unchanged but still closes the editor.
     */
    private void commitEdit() {
        if (editingIndex < 0) {
            return;
        }
        try {
            int value = editingText.isBlank() ? 0 : Integer.parseInt(editingText.trim());
            value = Math.max(0, Math.min(100000, value));
            applyCycle(HideWaypointCycle.replaceAt(cycle, editingIndex, value, config.hideWaypointsDistanceThreshold));
        } catch (NumberFormatException ignored) {
            // Silently ignore this exception.
        }
        editingIndex = -1;
        editingAnchor = 0;
        editingSelectionAll = false;
        editingMouseSelecting = false;
        super.setFocused(false);
    }

    /**
     * Discards the typed text without touching the config.
     */
    private void cancelEdit() {
        editingIndex = -1;
        editingAnchor = 0;
        editingSelectionAll = false;
        editingMouseSelecting = false;
        super.setFocused(false);
    }

    /**
     * Deletion requires a block after the first and at least three entries, so a cycle can never
     * drop below two entries through this widget.
     */
    private boolean canDeleteBlock(int index) {
        return index > 0 && cycle != null && cycle.length > 2;
    }

    private void beginDeniedShake(int index) {
        deniedShakeIndex = index;
        deniedShakeAtMs = System.currentTimeMillis();
    }

    /**
     * Returns a horizontal pixel offset that oscillates three full times over 280 ms while its
     * amplitude decays from 4 to 0. At 70 ms, t is 0.25, amp is 3 and sin(1.5 pi) is -1, giving -3
     * px. Once the time is up the shake state is cleared and 0 is returned.
     */
    private int deniedShakeOffset(int index) {
        if (index != deniedShakeIndex || deniedShakeAtMs <= 0L) {
            return 0;
        }
        long elapsed = System.currentTimeMillis() - deniedShakeAtMs;
        if (elapsed >= DENIED_SHAKE_MS) {
            deniedShakeIndex = -1;
            deniedShakeAtMs = 0L;
            return 0;
        }
        double t = elapsed / (double) DENIED_SHAKE_MS;
        double amp = Math.max(0.0, 4.0 * (1.0 - t));
        return (int) Math.round(Math.sin(t * Math.PI * 6.0) * amp);
    }

    /**
     * Replaces any selection first, then leaves a collapsed caret after the inserted text. No
     * length limit applies here; commitEdit clamps the number.
     */
    private void insertEditText(String text) {
        deleteSelectionIfAny();
        if (editingCaret < editingText.length()) {
            editingText = editingText.substring(0, editingCaret) + text + editingText.substring(editingCaret);
        } else {
            editingText = editingText + text;
        }
        editingCaret += text.length();
        editingAnchor = editingCaret;
    }

    /**
     * If the text does not parse, the step is skipped and the text is left as it was.
     */
    private void stepEditValue(int delta) {
        try {
            int current = editingText.isBlank() ? 0 : Integer.parseInt(editingText.trim());
            current = Mth.clamp(current + delta, 0, 100000);
            editingText = Integer.toString(current);
            editingCaret = editingText.length();
            editingSelectionAll = true;
        } catch (NumberFormatException ignored) {
            // Silently ignore this exception.
        }
    }

    /**
     * Backspace removes the selection if there is one; otherwise it removes the character before
     * the caret and moves the caret back by one.
     */
    private void deleteEditCharBeforeCaret() {
        if (deleteSelectionIfAny()) return;
        if (editingCaret > 0 && !editingText.isEmpty()) {
            editingText = editingText.substring(0, editingCaret - 1) + editingText.substring(editingCaret);
            editingCaret--;
            editingAnchor = editingCaret;
        }
    }

    /**
     * Forward delete removes the character after the caret; the caret itself stays where it is.
     */
    private void deleteEditCharAtCaret() {
        if (deleteSelectionIfAny()) return;
        if (editingCaret < editingText.length()) {
            editingText = editingText.substring(0, editingCaret) + editingText.substring(editingCaret + 1);
            editingAnchor = editingCaret;
        }
    }

    /**
     * Returns whether text was removed, so that Backspace and Delete stop after clearing a
     * selection.
     */
    private boolean deleteSelectionIfAny() {
        if (!hasSelection()) return false;
        int start = selectionStart();
        int end = selectionEnd();
        editingText = editingText.substring(0, start) + editingText.substring(end);
        editingCaret = start;
        editingAnchor = start;
        editingSelectionAll = false;
        return true;
    }

    private boolean hasSelection() {
        return selectionEnd() > selectionStart();
    }

    private boolean selectionCollapsed() {
        return !hasSelection();
    }

    /**
     * Select-all wins; otherwise the lower of caret and anchor, clamped to the text. With "250",
     * caret 1 and anchor 3, the selection is 1..3.
     */
    private int selectionStart() {
        int len = editingText != null ? editingText.length() : 0;
        if (editingSelectionAll) return 0;
        return Mth.clamp(Math.min(editingCaret, editingAnchor), 0, len);
    }

    private int selectionEnd() {
        int len = editingText != null ? editingText.length() : 0;
        if (editingSelectionAll) return len;
        return Mth.clamp(Math.max(editingCaret, editingAnchor), 0, len);
    }

    private boolean inlineEditContains(double mx, double my) {
        int[] rect = currentInlineEditRect();
        return mx >= rect[0] && mx <= rect[0] + rect[2] && my >= rect[1] && my <= rect[1] + rect[3];
    }

    /**
     * Uses the same centering formula as renderInlineEditBox so clicks line up with the drawn
     * text. It returns the last character boundary at or left of the pointer, and 0 for clicks
     * left of the text.
     */
    private int inlineEditCaretForX(double mx) {
        Font font = Minecraft.getInstance().font;
        int[] rect = currentInlineEditRect();
        String raw = editingText == null ? "" : editingText;
        int textX = rect[0] + Math.max(3, (rect[2] - font.width(raw + "m")) / 2);
        int best = 0;
        for (int i = 0; i <= raw.length(); i++) {
            int midpoint = textX + font.width(raw.substring(0, i));
            if (mx >= midpoint) best = i;
        }
        return Mth.clamp(best, 0, raw.length());
    }

    /**
     * Clamps editingIndex into the layout arrays before reading the block geometry.
     */
    private int[] currentInlineEditRect() {
        Font font = Minecraft.getInstance().font;
        int index = Math.max(0, Math.min(editingIndex, blockX.length - 1));
        return inlineEditRect(font, blockX[index], blocksY, blockW[index]);
    }

    /**
     * The box is the width of the text plus "m" plus 14 px, at least 44 and at most blockWidth -
     * 12 (never below 44). The 16 px height is centered vertically with at least 2 px above: (22 -
     * 16) / 2 gives 3.
     */
    private int[] inlineEditRect(Font font, int blockLeft, int blockTop, int blockWidth) {
        String raw = editingText == null ? "" : editingText;
        int bw = Mth.clamp(font.width(raw + "m") + 14, 44, Math.max(44, blockWidth - 12));
        int bh = 16;
        int bx = blockLeft + Math.max(0, (blockWidth - bw) / 2);
        int by = blockTop + Math.max(2, (BLOCK_H - bh) / 2);
        return new int[]{bx, by, bw, bh};
    }

    /**
     * Opens below the block's left edge, clamped horizontally 2 px inside the widget, and moved up
     * if it would pass the bottom edge.
     */
    private void openDeleteMenu(int index) {
        deleteMenuOpen = true;
        deleteMenuIndex = index;
        deleteMenuX = Mth.clamp(blockX[index], getX() + 2, getX() + getWidth() - MENU_W - 2);
        deleteMenuY = Math.min(blocksY + BLOCK_H + 2, getY() + getHeight() - MENU_H - 2);
    }

    /**
     * Checks the row's vertical band first, then returns the first block whose horizontal span
     * contains mx. Edges are inclusive.
     */
    private int blockAt(double mx, double my) {
        if (my < blocksY || my > blocksY + BLOCK_H) {
            return -1;
        }
        for (int i = 0; i < blockX.length; i++) {
            if (mx >= blockX[i] && mx <= blockX[i] + blockW[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Scans the non-dragged blocks from index 1; the first whose center is right of the pointer
     * decides. Indices after the dragged block shift down by one because previewOrder removes it
     * before reinserting. With four entries, dragging 1 and the pointer between the centers of 2
     * and 3, i = 3 matches and the target becomes 2.
     */
    private int insertionIndexFor(double mx) {
        int target = cycle.length - 1;
        for (int i = 1; i < cycle.length; i++) {
            if (i == draggingIndex) continue;
            int center = blockX[i] + blockW[i] / 2;
            if (mx < center) {
                target = (draggingIndex > 0 && i > draggingIndex) ? i - 1 : i;
                break;
            }
        }
        // Defaults to the last index and is clamped to 1..length-1, so slot 0 is never a target.
        return Math.max(1, Math.min(cycle.length - 1, target));
    }

    /**
     * A null config yields {-1, 0}. The normalized array is written back only when normalize
     * returned a different array object.
     */
    private int[] currentCycle() {
        if (config == null) {
            return new int[]{-1, 0};
        }
        int[] normalized = HideWaypointCycle.normalize(config.hideWaypointCycleThresholds, config.hideWaypointsDistanceThreshold);
        if (config.hideWaypointCycleThresholds != normalized) {
            config.hideWaypointCycleThresholds = normalized;
        }
        return normalized;
    }

    /**
     * Order matters: the distance threshold is derived from the stored, normalized array, so it
     * must come after that write. The cache and layout are refreshed before saving.
     */
    private void applyCycle(int[] next) {
        if (config == null) {
            return;
        }
        config.hideWaypointCycleThresholds = HideWaypointCycle.normalize(next, config.hideWaypointsDistanceThreshold);
        config.hideWaypointsDistanceThreshold = HideWaypointCycle.highestWithin(config.hideWaypointCycleThresholds);
        cycle = config.hideWaypointCycleThresholds;
        refreshLayout();
        WaypointsClient.saveConfig();
    }

    /**
     * The row sits GAP below the top, and the add button is pinned EDGE_PAD from the right edge.
     * Every block gets the same width, capped at 118 px and shrinking to 0 when there is no room.
     */
    private void refreshLayout() {
        int count = cycle == null ? 0 : cycle.length;
        blockX = new int[count];
        blockW = new int[count];
        blocksY = getY() + GAP;
        addY = blocksY;
        addX = getX() + getWidth() - BUTTON_W - EDGE_PAD;

        // Example: x = 0, width = 400, 3 blocks. addX = 370, repeatX = 344 and startX = 6.
        // available = 344 - 6 - 8 - 2*26 = 278, so bw = 278 / 3 = 92, capped at 118. Blocks
        // then start at 6, 124 and 242, a stride of 92 + 18 + 8.
        int repeatX = addX - INDICATOR_W - GAP;
        int startX = getX() + EDGE_PAD;
        // Reserves 26 px for each gap between neighbouring blocks, matching the INDICATOR_W + GAP
        // stride used below.
        int available = Math.max(0, repeatX - startX - GAP - Math.max(0, count - 1) * 26);
        int bw = Math.min(118, available / Math.max(1, count));
        for (int i = 0; i < count; i++) {
            blockX[i] = startX + i * (bw + INDICATOR_W + GAP);
            blockW[i] = bw;
        }
    }

    /**
     * Returns the identity order until a real drag has a target. It then removes the dragged index
     * and reinserts it at a position of at least 1: for entries 0..3, dragging 1 to target 2 gives
     * [0, 2, 1, 3].
     */
    private int[] previewOrder() {
        int[] fallback = new int[cycle.length];
        for (int i = 0; i < fallback.length; i++) {
            fallback[i] = i;
        }
        if (draggingIndex <= 0 || !dragMoved || dragTargetIndex <= 0) {
            return fallback;
        }
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < cycle.length; i++) {
            if (i != draggingIndex) {
                order.add(i);
            }
        }
        int insert = Math.max(1, Math.min(order.size(), dragTargetIndex));
        order.add(insert, draggingIndex);
        int[] result = new int[order.size()];
        for (int i = 0; i < order.size(); i++) {
            result[i] = order.get(i);
        }
        return result;
    }

    /**
     * Slot 0 and out-of-range slots are skipped. The outline uses the dragged block's width.
     */
    private void renderDropSlot(GuiGraphics g, int slot) {
        if (slot <= 0 || slot >= blockX.length) {
            return;
        }
        int slotX = blockX[slot];
        int slotW = blockW[Math.min(draggingIndex, blockW.length - 1)];
        g.fill(slotX, blocksY, slotX + slotW, blocksY + BLOCK_H, 0x184C9AFF);
        GuiCompat.renderOutline(g, slotX, blocksY, slotW, BLOCK_H, 0x704C9AFF);
    }

    /**
     * Centers the arrow in the gap between the right edge of one block and the left edge of the
     * next, at the same text height as the labels.
     */
    private void renderArrowBetween(GuiGraphics g, Font font, int leftX, int leftW, int rightX) {
        String arrow = "\u2192";
        int arrowW = font.width(arrow);
        int arrowX = leftX + leftW + Math.max(0, (rightX - (leftX + leftW) - arrowW) / 2);
        g.drawString(font, Component.literal(arrow), arrowX, blocksY + 7, 0xFFE8EDF3, false);
    }

    /**
     * Narration reports only a fixed title, not the individual entries.
     */
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, Component.literal("Hide waypoint cycle"));
    }
}
