/*
 * Modal for editing a template name. initModal builds a focused text field pre-filled with the
 * current name, with the cursor at the end, plus Cancel and OK buttons. The OK button and Enter
 * both go through apply. apply trims the text, passes it to the callback only when it is not
 * empty, and then returns to the parent either way.
 */
package com.rennotec.client.screen;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Small modal for renaming a template. */
public final class TemplateRenameScreen extends ScaledModalScreen {
    private final String currentName;
    private final Consumer<String> onRename;
    private EditBox nameField;

    public TemplateRenameScreen(Screen parent, String currentName, Consumer<String> onRename) {
        super(parent, Component.literal("Rename Template"), 360, 140, 140);
        // Null is turned into an empty string, so setValue and the cursor-length call in initModal
        // always get a value.
        this.currentName = currentName != null ? currentName : "";
        this.onRename = onRename;
    }

    @Override
    protected void initModal() {
        int fieldH = buttonHeight;
        nameField = new EditBox(font, panelX + padding, panelY + 44, panelWidth - padding * 2, fieldH, Component.literal("Name"));
        nameField.setValue(currentName);
        // Focus is set on both the box and the screen so typing reaches the field at once.
        nameField.setFocused(true);
        nameField.setCursorPosition(nameField.getValue().length());
        addRenderableWidget(nameField);
        setFocused(nameField);

        int gap = 6;
        int bw = 88;
        int groupW = bw * 2 + gap;
        int groupX = panelX + (panelWidth - groupW) / 2;
        int by = panelY + panelHeight - padding - buttonHeight;

        addRenderableWidget(new UiButton(groupX, by, bw, buttonHeight, Component.literal("Cancel"), this::closeToParent));
        addRenderableWidget(new UiButton(groupX + bw + gap, by, bw, buttonHeight, Component.literal("OK"), this::apply, true, UiButton.Style.PRIMARY));
    }

    private void apply() {
        String n = nameField != null ? nameField.getValue().trim() : "";
        // A blank or whitespace-only name closes the modal without calling onRename, so the old
        // name stays.
        if (!n.isEmpty() && onRename != null) onRename.accept(n);
        closeToParent();
    }

    @Override
    protected boolean submitOnEnter() {
        return true;
    }

    @Override
    protected void submitModal() {
        apply();
    }

    @Override
    protected void renderModalContent(GuiGraphics guiGraphics, int mouseX, int mouseY, float delta) {
        // The caption sits at 32, just above the field placed at 44.
        guiGraphics.drawString(font, Component.literal("Name"), panelX + padding, panelY + 32, 0xFFBFC7D0, false);
    }
}
