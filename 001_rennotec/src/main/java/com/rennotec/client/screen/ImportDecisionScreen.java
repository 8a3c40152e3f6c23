/*
 * Shows a modal import dialog with a title band, up to two wrapped lines of message, and buttons
 * built from Choice records. confirm gives one emphasized Import button with Cancel beside it, and
 * choose gives two emphasized choices with a full-width cancel row below them. The dialog is laid
 * out in a logical space: init divides the window's GUI-scaled size by a configured menu scale,
 * render applies that scale to the pose, and mouse positions are divided by it before widgets see
 * them. Choice buttons only run their actions, and the screen closes itself only through the
 * cancel fallback.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.UiScale;
import com.rennotec.client.compat.CompatScreen;
import com.rennotec.client.compat.GuiCompat;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

final class ImportDecisionScreen extends CompatScreen {
    /**
     * Buttons accept a null action and then do nothing; emphasized is only passed on to UiButton
     * for primary choices.
     */
    record Choice(String label, Runnable action, boolean emphasized) {
    }

    private final Screen parent;
    private final String message;
    private final List<Choice> primaryChoices;
    private final Choice cancelChoice;
    private final int dialogHeight;
    /**
     * init refreshes this on every layout, and render and mouseClicked divide coordinates by it.
     */
    private float screenScale = 1.0F;

    ImportDecisionScreen(Screen parent, String message, List<Choice> primaryChoices, Choice cancelChoice, int dialogHeight) {
        super(Component.literal("rennoTec"));
        this.parent = parent;
        this.message = message != null ? message : "";
        // The list is copied, so later changes to the caller's list do not alter the layout;
        // List.copyOf throws on null elements.
        this.primaryChoices = primaryChoices != null ? List.copyOf(primaryChoices) : List.of();
        this.cancelChoice = cancelChoice;
        // Used both to center the panel vertically and to size its drawn background; the factories
        // pass 140 and 150.
        this.dialogHeight = dialogHeight;
    }

    static ImportDecisionScreen confirm(Screen parent, String message, Runnable onConfirm, Runnable onCancel) {
        return new ImportDecisionScreen(
                parent,
                message,
                List.of(new Choice("Import", onConfirm, true)),
                new Choice("Cancel", onCancel, false),
                140
        );
    }

    static ImportDecisionScreen choose(Screen parent, String message, String leftLabel, String rightLabel,
                                       Runnable onLeft, Runnable onRight, String cancelLabel, Runnable onCancel) {
        return new ImportDecisionScreen(
                parent,
                message,
                List.of(
                        new Choice(leftLabel != null ? leftLabel : "Left", onLeft, true),
                        new Choice(rightLabel != null ? rightLabel : "Right", onRight, true)
                ),
                new Choice(cancelLabel != null ? cancelLabel : "Cancel", onCancel, false),
                150
        );
    }

    @Override
    protected void init() {
        // Clearing first keeps a re-init, such as after a resize, from stacking duplicate buttons.
        clearWidgets();
        Minecraft minecraft = Minecraft.getInstance();
        screenScale = UiScale.menuScaleFactor(minecraft, WaypointsClient.getConfig());
        // For a GUI-scaled width of 480 and a scale of 1.5, the logical width is 320, never below
        // 1.
        this.width = Math.max(1, Math.round(minecraft.getWindow().getGuiScaledWidth() / screenScale));
        this.height = Math.max(1, Math.round(minecraft.getWindow().getGuiScaledHeight() / screenScale));
        // The panel is capped at 520 and keeps a 12-pixel margin on each side; a width of 320
        // gives panelWidth 296 and panelX 12.
        int panelWidth = Math.min(this.width - 24, 520);
        int panelX = (this.width - panelWidth) / 2;
        int panelY = (this.height - dialogHeight) / 2;
        int padding = 14;
        int rowHeight = 20;
        int gap = 8;
        int primaryY = panelY + (primaryChoices.size() > 1 ? 78 : 86);
        // One primary choice with a cancel uses two columns so Cancel sits beside it; otherwise
        // there is one column per primary choice. With panelWidth 296 and two columns, each button
        // is (296 - 28 - 8) / 2 = 130 wide, never below 80.
        int columns = primaryChoices.size() == 1 && cancelChoice != null ? 2 : Math.max(1, primaryChoices.size());
        int choiceWidth = Math.max(80, (panelWidth - padding * 2 - gap * (columns - 1)) / columns);

        for (int i = 0; i < primaryChoices.size(); i++) {
            Choice choice = primaryChoices.get(i);
            int x = panelX + padding + i * (choiceWidth + gap);
            addRenderableWidget(new UiButton(x, primaryY, choiceWidth, rowHeight, Component.literal(choice.label()),
                    () -> run(choice), choice.emphasized()));
        }

        if (cancelChoice != null) {
            // With a single primary choice, cancel fills the second column; otherwise it gets its
            // own full-width row 10 pixels below.
            if (primaryChoices.size() == 1) {
                int x = panelX + padding + choiceWidth + gap;
                addRenderableWidget(new UiButton(x, primaryY, choiceWidth, rowHeight, Component.literal(cancelChoice.label()), this::cancel));
            } else {
                addRenderableWidget(new UiButton(panelX + padding, primaryY + rowHeight + 10, panelWidth - padding * 2, rowHeight,
                        Component.literal(cancelChoice.label()), this::cancel));
            }
        }
    }

    /**
     * The cancel button and the key handler both use this, so both run the cancel action when one
     * exists and otherwise return to the parent.
     */
    private void cancel() {
        if (cancelChoice != null && cancelChoice.action() != null) {
            run(cancelChoice);
        } else if (this.minecraft != null) {
            ScreenPopupHost.closeTo(parent);
        }
    }

    private static void run(Choice choice) {
        if (choice != null && choice.action() != null) {
            choice.action().run();
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Converts window coordinates into the scaled layout before the base class hit-tests the
        // buttons; at scale 1.5, a click at x 300 lands at 200.
        if (event != null) {
            event = new MouseButtonEvent(
                    event.x() / this.screenScale,
                    event.y() / this.screenScale,
                    event.buttonInfo()
            );
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Key code 41 takes the same path as the cancel button and is consumed.
        if (event != null && event.key() == 41) {
            cancel();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        // Hover checks in the child widgets use these rounded, unscaled positions so they match
        // the scaled layout.
        int scaledMouseX = Math.round(mouseX / this.screenScale);
        int scaledMouseY = Math.round(mouseY / this.screenScale);
        GuiCompat.pose(graphics).pushMatrix();
        GuiCompat.pose(graphics).scale(this.screenScale, this.screenScale);
        // The full-screen dimming is skipped when the dialog is drawn as a hosted popup, and the
        // panel and header colors become more opaque instead.
        if (!ScreenPopupHost.isRenderingHostedPopup()) {
            graphics.fill(0, 0, this.width, this.height, 0xA0000000);
        }
        int panelWidth = Math.min(this.width - 24, 520);
        int panelX = (this.width - panelWidth) / 2;
        int panelY = (this.height - dialogHeight) / 2;
        int left = panelX - 6;
        int right = panelX + panelWidth + 6;
        // The panel extends 6 pixels past the button area on the left, right and top, and the
        // header band runs down to panelY + 18.
        graphics.fill(left, panelY - 6, right, panelY + dialogHeight,
                ScreenPopupHost.isRenderingHostedPopup() ? 0xF0101010 : 0xB0101010);
        GuiCompat.renderOutline(graphics, left, panelY - 6, right - left, dialogHeight + 6, 0x30FFFFFF);
        graphics.fill(left, panelY - 6, right, panelY + 18,
                ScreenPopupHost.isRenderingHostedPopup() ? 0xF0202020 : 0x80202020);
        graphics.drawCenteredString(font, Component.literal("Import"), width / 2, panelY - 2, 0xFFEAEAEA);

        // The message wraps to the panel width minus 28, the 14-pixel padding on each side, and
        // only the first two lines are drawn.
        List<FormattedCharSequence> lines = font.split(Component.literal(message), panelWidth - 28);
        for (int i = 0; i < Math.min(lines.size(), 2); i++) {
            graphics.drawString(font, lines.get(i), panelX + 14, panelY + 26 + i * 12, 0xFFBFC7D0, false);
        }
        // Buttons render inside the scaled pose so they line up with the panel, and the matrix is
        // popped only after they are drawn.
        super.render(graphics, scaledMouseX, scaledMouseY, delta);
        GuiCompat.pose(graphics).popMatrix();
    }
}
