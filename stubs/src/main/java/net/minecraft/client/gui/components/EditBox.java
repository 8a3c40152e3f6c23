// Stand-in for Minecraft's net.minecraft.client.gui.components.EditBox: a one-line text field. It keeps its text
// (limited in length and checked by its filter), a cursor and a selection, edits them on typed characters,
// Backspace/Delete, the arrows, Home/End and Ctrl+A/C/V/X (SDL key codes), and tells its responder each change.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private boolean isEditable = true;
    private boolean centered;
    private int displayPos;
    private int cursorPos;
    private int highlightPos;
    private int textColor = 0xFFE0E0E0;
    private int textColorUneditable = 0xFF707070;
    private String suggestion;
    private Component hint;
    private Consumer<String> responder;
    private Predicate<String> filter = Objects::nonNull;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorToEnd(false);
        setHighlightPos(cursorPos);
        onValueChange(value);
    }

    public String getValue() {
        return value;
    }

    public String getHighlighted() {
        return value.substring(Math.min(cursorPos, highlightPos), Math.max(cursorPos, highlightPos));
    }

    private void onValueChange(String text) {
        if (responder != null) responder.accept(text);
    }

    /** Replaces the selection with the text (cut to the room left and to allowed characters), if the filter accepts the result. */
    public void insertText(String text) {
        int start = Math.min(cursorPos, highlightPos);
        int end = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() + (end - start);
        if (room <= 0) return;
        StringBuilder allowed = new StringBuilder();
        text.codePoints().filter(EditBox::isAllowedChatCharacter).forEach(allowed::appendCodePoint);
        String insert = allowed.length() > room ? allowed.substring(0, room) : allowed.toString();
        String next = new StringBuilder(value).replace(start, end, insert).toString();
        if (!filter.test(next)) return;
        value = next;
        setCursorPosition(start + insert.length());
        setHighlightPos(cursorPos);
        onValueChange(value);
    }

    private static boolean isAllowedChatCharacter(int cp) {
        return cp != '\u00a7' && cp >= ' ' && cp != 127;
    }

    private void deleteText(int count, boolean words) {
        if (value.isEmpty()) return;
        if (highlightPos != cursorPos) {
            insertText("");
            return;
        }
        int target = words ? getWordPosition(count) : Mth.clamp(cursorPos + count, 0, value.length());
        int start = Math.min(target, cursorPos);
        int end = Math.max(target, cursorPos);
        if (start == end) return;
        String next = new StringBuilder(value).delete(start, end).toString();
        if (!filter.test(next)) return;
        value = next;
        moveCursorTo(start, false);
        onValueChange(value);
    }

    /** The position after skipping |count| words left (negative) or right from the cursor. */
    public int getWordPosition(int count) {
        int pos = cursorPos;
        for (int i = 0; i < Math.abs(count); i++) {
            if (count > 0) {
                while (pos < value.length() && value.charAt(pos) == ' ') pos++;
                while (pos < value.length() && value.charAt(pos) != ' ') pos++;
            } else {
                while (pos > 0 && value.charAt(pos - 1) == ' ') pos--;
                while (pos > 0 && value.charAt(pos - 1) != ' ') pos--;
            }
        }
        return pos;
    }

    public void moveCursorTo(int pos, boolean extendSelection) {
        setCursorPosition(pos);
        if (!extendSelection) setHighlightPos(cursorPos);
        onValueChangeScroll();
    }

    public void moveCursorToStart(boolean extendSelection) {
        moveCursorTo(0, extendSelection);
    }

    public void moveCursorToEnd(boolean extendSelection) {
        moveCursorTo(value.length(), extendSelection);
    }

    public void setCursorPosition(int pos) {
        cursorPos = Mth.clamp(pos, 0, value.length());
        onValueChangeScroll();
    }

    public int getCursorPosition() {
        return cursorPos;
    }

    public void setHighlightPos(int pos) {
        highlightPos = Mth.clamp(pos, 0, value.length());
        onValueChangeScroll();
    }

    /** Keeps the cursor inside the visible part of the text. */
    private void onValueChangeScroll() {
        displayPos = Math.min(displayPos, value.length());
        int inner = getInnerWidth();
        if (cursorPos < displayPos) displayPos = cursorPos;
        while (font.width(value.substring(displayPos, cursorPos)) > inner && displayPos < cursorPos) displayPos++;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!canConsumeInput()) return false;
        boolean shift = (event.modifiers() & MouseButtonInfo.MOD_SHIFT) != 0;
        boolean ctrl = (event.modifiers() & MouseButtonInfo.MOD_CONTROL) != 0;
        Minecraft minecraft = Minecraft.getInstance();
        if (ctrl) {
            switch (event.key()) {
                case 4 -> {
                    moveCursorToEnd(false);
                    setHighlightPos(0);
                    return true;
                }
                case 6 -> {
                    minecraft.keyboardHandler.setClipboard(getHighlighted());
                    return true;
                }
                case 25 -> {
                    if (isEditable) insertText(minecraft.keyboardHandler.getClipboard());
                    return true;
                }
                case 27 -> {
                    minecraft.keyboardHandler.setClipboard(getHighlighted());
                    if (isEditable) insertText("");
                    return true;
                }
                default -> {
                }
            }
        }
        switch (event.key()) {
            case 42 -> {
                if (isEditable) deleteText(-1, ctrl);
                return true;
            }
            case 76 -> {
                if (isEditable) deleteText(1, ctrl);
                return true;
            }
            case 79 -> {
                moveCursorTo(ctrl ? getWordPosition(1) : cursorPos + 1, shift);
                return true;
            }
            case 80 -> {
                moveCursorTo(ctrl ? getWordPosition(-1) : cursorPos - 1, shift);
                return true;
            }
            case 74 -> {
                moveCursorToStart(shift);
                return true;
            }
            case 77 -> {
                moveCursorToEnd(shift);
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    public boolean canConsumeInput() {
        return visible && isFocused() && isEditable;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!canConsumeInput() || !isAllowedChatCharacter(event.codepoint())) return false;
        insertText(Character.toString(event.codepoint()));
        return true;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        int left = bordered ? getX() + 4 : getX();
        String visible = value.substring(displayPos);
        String before = font.plainSubstrByWidth(visible, Math.max(0, (int) event.x() - left + Font.CHAR_WIDTH / 2));
        moveCursorTo(displayPos + before.length(), event.hasShiftDown());
    }

    @Override
    public void playDownSound(net.minecraft.client.sounds.SoundManager soundManager) {
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (bordered) {
            graphics.fill(getX(), getY(), getX() + width, getY() + height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
            graphics.fill(getX() + 1, getY() + 1, getX() + width - 1, getY() + height - 1, 0xFF000000);
        }
        int color = isEditable ? textColor : textColorUneditable;
        String shown = font.plainSubstrByWidth(value.substring(displayPos), getInnerWidth());
        int x = bordered ? getX() + 4 : getX();
        if (centered) x = getX() + (width - font.width(shown)) / 2;
        int y = bordered ? getY() + (height - 8) / 2 : getY();
        if (!shown.isEmpty()) graphics.drawString(font, shown, x, y, color);
        if (value.isEmpty() && hint != null && !isFocused()) graphics.drawString(font, hint, x, y, 0xFF808080);
        if (suggestion != null && cursorPos == value.length()) {
            graphics.drawString(font, suggestion, x + font.width(shown), y, 0xFF808080);
        }
        if (isFocused()) {
            int cursorX = x + font.width(value.substring(displayPos, Math.max(displayPos, cursorPos)));
            // The cursor is drawn on every frame in this stub, unlike Minecraft, where it blinks.
            graphics.fill(cursorX, y - 1, cursorX + 1, y + 9, 0xFFD0D0D0);
            int a = Mth.clamp(Math.min(cursorPos, highlightPos) - displayPos, 0, shown.length());
            int b = Mth.clamp(Math.max(cursorPos, highlightPos) - displayPos, 0, shown.length());
            if (a != b) graphics.fill(x + font.width(shown.substring(0, a)), y - 1, x + font.width(shown.substring(0, b)), y + 9, 0x800000FF);
        }
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            onValueChange(value);
        }
        setCursorPosition(cursorPos);
        setHighlightPos(highlightPos);
    }

    public boolean isBordered() {
        return bordered;
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setEditable(boolean editable) {
        this.isEditable = editable;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public void setTextColorUneditable(int color) {
        this.textColorUneditable = color;
    }

    public void setSuggestion(String suggestion) {
        this.suggestion = suggestion;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setCentered(boolean centered) {
        this.centered = centered;
    }

    public int getInnerWidth() {
        return bordered ? width - 8 : width;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, Component.translatable("narration.edit_box", value));
    }
}
