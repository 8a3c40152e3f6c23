/*
 * Shows a modal form with a start field and an end field and hands the pair to callbacks supplied
 * by the caller. Every edit in either field re-runs validateAndUpdate. It trims both values and
 * requires both to be non-empty, then asks liveValidate for a message, and it enables OK only when
 * there is none. OK, Enter and Reset all go through apply, which revalidates and passes the
 * trimmed pair to onApply. The dialog then closes back to the parent unless onApply returns a
 * non-blank error, which is shown under the fields.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.EditBoxCompat;

import java.util.function.BiFunction;
import java.util.function.Predicate;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class RangeInputScreen extends ScaledModalScreen {
    private final Component startPrompt;
    private final Component endPrompt;
    private final String initialStart;
    private final String initialEnd;
    private final String defaultStart;
    private final String defaultEnd;
    private final Predicate<String> filter;
    /**
     * Receives the trimmed start and end text, both non-empty, and returns a message to display,
     * or null or blank when the pair is acceptable; when it is null only the emptiness check runs.
     */
    private final java.util.function.BiFunction<String, String, String> liveValidate;
    /**
     * Commits the pair; a non-blank return keeps the dialog open and shows that text, while
     * anything else lets it close.
     */
    private final BiFunction<String, String, String> onApply;

    private EditBox startField;
    private EditBox endField;
    private UiButton okButton;
    /**
     * Message drawn under the fields; null means there is no error and OK may be enabled.
     */
    private String error;

    public RangeInputScreen(
            Screen parent,
            Component title,
            Component startPrompt,
            Component endPrompt,
            String initialStart,
            String initialEnd,
            String defaultStart,
            String defaultEnd,
            Predicate<String> filter,
            java.util.function.BiFunction<String, String, String> liveValidate,
            BiFunction<String, String, String> onApply) {
        super(parent, title != null ? title : Component.literal("Set Value"), 360, 196, 170);
        this.startPrompt = startPrompt != null ? startPrompt : Component.literal("Start");
        this.endPrompt = endPrompt != null ? endPrompt : Component.literal("End");
        this.initialStart = initialStart != null ? initialStart : "";
        this.initialEnd = initialEnd != null ? initialEnd : "";
        this.defaultStart = defaultStart != null ? defaultStart : "";
        this.defaultEnd = defaultEnd != null ? defaultEnd : "";
        this.filter = filter;
        this.liveValidate = liveValidate;
        // With a null callback replaced by one returning null, a valid apply always just closes
        // the dialog.
        this.onApply = onApply != null ? onApply : (a, b) -> null;
    }

    @Override
    protected void initModal() {
        this.startField = new EditBox(this.font, panelX + padding, panelY + 52, panelWidth - (padding * 2), buttonHeight, Component.literal("Start"));
        this.startField.setValue(this.initialStart);
        // The same filter is attached to both fields, after the initial value has already been
        // placed.
        if (filter != null) EditBoxCompat.setFilter(this.startField, filter::test);
        // The responder fires on each text change, so the error line and the OK state follow every
        // keystroke.
        this.startField.setResponder(s -> validateAndUpdate());
        this.addRenderableWidget(this.startField);

        this.endField = new EditBox(this.font, panelX + padding, panelY + 96, panelWidth - (padding * 2), buttonHeight, Component.literal("End"));
        this.endField.setValue(this.initialEnd);
        if (filter != null) EditBoxCompat.setFilter(this.endField, filter::test);
        this.endField.setResponder(s -> validateAndUpdate());
        this.addRenderableWidget(this.endField);

        // Focus starts in the start field with the caret after its prefilled text.
        startField.setFocused(true);
        this.setFocused(this.startField);
        startField.setCursorPosition(startField.getValue().length());

        // The returned OK button is kept so validation can enable or disable it.
        this.okButton = ModalFormActions.addOkResetCancel(
                this,
                this::apply,
                this::resetToDefault,
                this::closeToParent);

        // Needed so OK starts disabled when the initial values are empty or fail liveValidate,
        // since no text change has triggered the responders yet.
        validateAndUpdate();
    }

    /**
     * Example: start " 5 " and an empty end trim to "5" and "", which sets "Enter a value." and
     * greys out OK without calling liveValidate.
     */
    private void validateAndUpdate() {
        String start = startField != null ? startField.getValue() : "";
        String end = endField != null ? endField.getValue() : "";
        start = start != null ? start.trim() : "";
        end = end != null ? end.trim() : "";
        String err = null;
        if (start.isEmpty() || end.isEmpty()) {
            err = "Enter a value.";
        } else if (liveValidate != null) {
            err = liveValidate.apply(start, end);
        }
        // A blank message from liveValidate counts as success.
        this.error = (err != null && !err.isBlank()) ? err : null;
        if (okButton != null) okButton.active = this.error == null;
    }

    private void apply() {
        // Revalidates first because apply is also reached from Enter and Reset, where the OK
        // button's state is not checked.
        validateAndUpdate();
        if (error != null && !error.isBlank()) return;
        String start = startField != null ? startField.getValue() : "";
        String end = endField != null ? endField.getValue() : "";
        start = start != null ? start.trim() : "";
        end = end != null ? end.trim() : "";
        String err = onApply != null ? onApply.apply(start, end) : null;
        if (err != null && !err.isBlank()) {
            this.error = err;
            // This error came from onApply rather than live validation, so OK stays enabled for
            // another attempt; the next keystroke recomputes it.
            if (okButton != null) okButton.active = true;
            return;
        }
        closeToParent();
    }

    /**
     * Writes the defaults into both fields and applies them at once, so Reset closes the dialog
     * when the defaults pass both checks and otherwise stays open showing the error.
     */
    private void resetToDefault() {
        if (startField != null) {
            startField.setValue(defaultStart != null ? defaultStart : "");
            startField.setCursorPosition(startField.getValue().length());
        }
        if (endField != null) {
            endField.setValue(defaultEnd != null ? defaultEnd : "");
            endField.setCursorPosition(endField.getValue().length());
        }
        apply();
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
    protected void renderModalContent(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Each prompt sits above its field and the error line below the end field, matching the
        // vertical offsets used for the fields in initModal.
        guiGraphics.drawString(font, startPrompt, panelX + padding, panelY + 36, 0xFFBFC7D0, false);
        guiGraphics.drawString(font, endPrompt, panelX + padding, panelY + 80, 0xFFBFC7D0, false);
        if (error != null && !error.isBlank()) {
            guiGraphics.drawString(font, Component.literal(error), panelX + padding, panelY + 124, 0xFFFF5555, false);
        }
    }
}
