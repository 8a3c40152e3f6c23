/*
 * A modal that asks for a template name, with the field prefilled from the default and focused.
 * Save and Enter both go through apply, which trims the text and passes it to onSave only when it
 * is not empty, then closes back to the parent. Cancel closes without calling onSave.
 */
package com.rennotec.client.screen;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class TemplateCreateScreen extends ScaledModalScreen {
    private final String defaultName;
    private final Consumer<String> onSave;
    private EditBox nameField;

    public TemplateCreateScreen(Screen parent, String defaultName, Consumer<String> onSave) {
        super(parent, Component.literal("Create Template"), 360, 160, 140);
        // A null default becomes empty so the field and cursor calls always get a string.
        this.defaultName = defaultName != null ? defaultName : "";
        this.onSave = onSave;
    }

    @Override
    protected void initModal() {
        this.nameField = new EditBox(this.font, this.panelX + this.padding, this.panelY + 48, this.panelWidth - this.padding * 2, this.buttonHeight, Component.literal("Template Name"));
        this.nameField.setValue(this.defaultName);
        this.nameField.setFocused(true);
        // Puts the cursor at the end so typing appends to the prefilled name.
        this.nameField.setCursorPosition(this.nameField.getValue().length());
        this.addRenderableWidget(this.nameField);
        this.setFocused(this.nameField);

        int gap = 6;
        int bw = 88;
        int groupW = bw * 2 + gap;
        // Centres two 88-wide buttons with a 6 gap, 182 wide in all; in a 360-wide panel the group
        // starts 89 pixels in.
        int groupX = this.panelX + (this.panelWidth - groupW) / 2;
        // The button row sits one padding above the panel's lower edge.
        int by = this.panelY + this.panelHeight - this.padding - this.buttonHeight;
        UiButton cancel = new UiButton(groupX, by, bw, this.buttonHeight, Component.literal("Cancel"), this::closeToParent);
        this.addRenderableWidget(cancel);
        UiButton save = new UiButton(groupX + bw + gap, by, bw, this.buttonHeight, Component.literal("Save"), this::apply, true, UiButton.Style.PRIMARY);
        this.addRenderableWidget(save);
    }

    private void apply() {
        String n = this.nameField != null ? this.nameField.getValue().trim() : "";
        // Blank or whitespace-only names are dropped, but the screen still closes.
        if (!n.isEmpty() && this.onSave != null) {
            this.onSave.accept(n);
        }
        this.closeToParent();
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
        // The label sits at panelY + 34, above the field placed at + 48.
        guiGraphics.drawString(this.font, Component.literal("Template name"), this.panelX + this.padding, this.panelY + 34, 0xFFBFC7D0, false);
    }

}
