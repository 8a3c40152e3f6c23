/*
 * Shows a modal with a prompt, one text field and OK/Reset/Cancel buttons. The optional filter
 * rejects keystrokes outright, and every change reruns validateAndUpdate, which sets error from
 * the blank check or from liveValidate and disables OK while it is set. apply validates again and
 * hands the trimmed text to onApply. If onApply returns a non-blank string, that string is shown
 * as the error and the screen stays open; otherwise the screen closes to the parent. intFilter and
 * floatFilter are ready-made filters.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.EditBoxCompat;

import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class NumericInputScreen extends ScaledModalScreen {
	private final Component prompt;
	private final String initialValue;
	private final String defaultValue;
	private final boolean allowBlank;
	private final Predicate<String> filter;
	private final Function<String, String> liveValidate;
	private final Function<String, String> onApply;

	private EditBox field;
	private UiButton okButton;
	/**
	 * Either null or non-blank; while it is set, it is drawn in red below the field.
	 */
	private String error;

	public NumericInputScreen(Screen parent, Component title, Component prompt, String initialValue, Predicate<String> filter, Function<String, String> onApply) {
		// Uses initialValue as the default, so Reset restores the starting text; blank input is
		// rejected and there is no live check.
		this(parent, title, prompt, initialValue, initialValue, false, filter, null, onApply);
	}

	public NumericInputScreen(Screen parent, Component title, Component prompt, String initialValue, String defaultValue, boolean allowBlank, Predicate<String> filter, Function<String, String> liveValidate, Function<String, String> onApply) {
		super(parent, title != null ? title : Component.literal("Set Value"), 360, 152, 140);
		this.prompt = prompt != null ? prompt : Component.literal("Value");
		this.initialValue = initialValue != null ? initialValue : "";
		this.defaultValue = defaultValue != null ? defaultValue : "";
		this.allowBlank = allowBlank;
		this.filter = filter;
		this.liveValidate = liveValidate;
		// A null onApply becomes a function returning null, so OK then always closes the screen.
		this.onApply = Objects.requireNonNullElseGet(onApply, () -> s -> null);
	}

	public NumericInputScreen(Screen parent, Component title, Component prompt, String initialValue, String defaultValue, Predicate<String> filter, Function<String, String> onApply) {
		this(parent, title, prompt, initialValue, defaultValue, false, filter, null, onApply);
	}

	public NumericInputScreen(Screen parent, Component title, Component prompt, String initialValue, String defaultValue, boolean allowBlank, Predicate<String> filter, Function<String, String> onApply) {
		this(parent, title, prompt, initialValue, defaultValue, allowBlank, filter, null, onApply);
	}

	@Override
	protected void initModal() {
		int fieldH = buttonHeight;

		field = new EditBox(font, panelX + padding, panelY + 56, panelWidth - padding * 2, fieldH, Component.literal("Value"));
		field.setValue(initialValue);
		field.setFocused(true);
		// Puts the cursor at the end so typing appends to the initial text.
		field.setCursorPosition(field.getValue().length());
		if (this.filter != null)
			EditBoxCompat.setFilter(field, filter::test);
		field.setResponder(s -> validateAndUpdate());
		addRenderableWidget(field);
		setFocused(field);

		okButton = ModalFormActions.addOkResetCancel(this, this::apply, this::resetToDefault, this::closeToParent);

		// Sets the starting state. The setValue call above ran before the responder was attached,
		// and OK did not yet exist to be disabled.
		validateAndUpdate();
	}

	private void validateAndUpdate() {
		String raw = field != null ? field.getValue() : "";
		String s = raw != null ? raw.trim() : "";

		String err = null;
		if (s.isEmpty() && !allowBlank)
			err = "Enter a value.";
		else if (liveValidate != null)
			err = liveValidate.apply(s);

		// A blank message from liveValidate counts as valid, so OK stays enabled.
		error = err != null && err.isBlank() ? null : err;
		if (okButton != null)
			okButton.active = error == null;
	}

	private void apply() {
		// Enter reaches here through submitModal even when OK is disabled, so validation is
		// repeated.
		validateAndUpdate();
		if (error != null && !error.isBlank())
			return;

		String raw = field != null ? field.getValue() : "";
		String s = raw != null ? raw.trim() : "";

		String err = onApply != null ? onApply.apply(s) : null;
		if (err != null && !err.isBlank()) {
			error = err;
			// The onApply error remains until the next edit, when validateAndUpdate recomputes it;
			// OK stays enabled so the same value can be retried.
			if (okButton != null)
				okButton.active = true;
			return;
		}
		closeToParent();
	}

	private void resetToDefault() {
		if (field != null) {
			field.setValue(defaultValue != null ? defaultValue : "");
			field.setCursorPosition(field.getValue().length());
		}
		// Reset applies at once. A default that fails, such as a blank default with allowBlank
		// false, leaves the screen open with the error.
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
	protected void renderModalContent(GuiGraphics guiGraphics, int mouseX, int mouseY, float delta) {
		guiGraphics.drawString(font, prompt, panelX + padding, panelY + 36, 0xFFBFC7D0, false);

		if (error != null && !error.isBlank())
			guiGraphics.drawString(font, Component.literal(error), panelX + padding, panelY + 80, 0xFFFF5555, false);
	}

	public static Predicate<String> intFilter() {
		return s -> {
			// Empty input passes so the field can be cleared; any sign, dot or space is rejected,
			// so only non-negative whole numbers can be typed.
			if (s == null || s.isEmpty())
				return true;
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if (c < '0' || c > '9')
					return false;
			}
			return true;
		};
	}

	/**
	 * Allows an optional leading minus and at most one dot. Partial input such as "-" or "."
	 * passes so it can be typed; "-.5" and "5." pass. Surrounding spaces are trimmed first.
	 */
	public static Predicate<String> floatFilter() {
		return s -> {
			if (s == null || s.isEmpty())
				return true;

			String t = s.trim();
			if (t.isEmpty())
				return true;

			boolean seenDigit = false;
			boolean seenDot = false;
			for (int i = 0; i < t.length(); i++) {
				char c = t.charAt(i);
				if (c >= '0' && c <= '9') {
					seenDigit = true;
					continue;
				}
				if (c == '.' && !seenDot) {
					seenDot = true;
					continue;
				}
				// A minus is allowed only as the first trimmed character, so "5-" and "--" are
				// rejected, as is a second dot.
				if (c == '-' && i == 0)
					continue;
				return false;
			}
			// Text without a digit can only be "-", "." or "-.", which are prefixes of valid numbers.
			return seenDigit || t.length() <= 2;
		};
	}
}
