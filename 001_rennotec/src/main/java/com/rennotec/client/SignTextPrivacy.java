/*
 * Walks a text component tree and rebuilds it only when a node, a translation argument or a
 * sibling uses an owned key. Each owned translation becomes literal text by filling in its
 * fallback template, or its key when it has no fallback. Owned keybinds become their name as
 * literal text. Setting both system properties returns the input untouched.
 */
package com.rennotec.client;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.KeybindContents;
import net.minecraft.network.chat.contents.TranslatableContents;

/** Replaces the mod's own translation and keybind keys in text with their plain fallback text. */
@Environment(EnvType.CLIENT)
public final class SignTextPrivacy {
	/**
	 * Matches %s, positional %1$s, %% and a lone % at the end of the string. Group 1 holds the
	 * position, and group 2 holds the conversion letter, or is empty at the end.
	 */
	private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");

	private SignTextPrivacy() {}

	public static Component sanitize(Component input) {
		if (Boolean.getBoolean("rennotec.exposeTranslationKeys")
				&& Boolean.getBoolean("rennotec.devCommands")) return input;
		// This scan runs first, so trees without owned keys come back as the same instance.
		if (!containsSensitive(input)) return input;
		MutableComponent output;
		if (input.getContents() instanceof TranslatableContents translation) {
			// The arguments are cloned before sanitizing, so the input's array stays unchanged.
			// Translations with keys the mod does not own keep their key but get the cleaned
			// arguments.
			Object[] args = translation.getArgs().clone();
			for (int i = 0; i < args.length; i++)
				if (args[i] instanceof Component t) args[i] = sanitize(t);
			output = ownsKey(translation.getKey())
					? fallback(translation.getFallback() == null ? translation.getKey() : translation.getFallback(), args)
					: MutableComponent.create(new TranslatableContents(translation.getKey(), translation.getFallback(), args));
		} else if (input.getContents() instanceof KeybindContents keybind && ownsKey(keybind.getName())) {
			output = Component.literal(keybind.getName());
		} else {
			output = MutableComponent.create(input.getContents());
		}
		output.setStyle(input.getStyle());
		for (Component sibling : input.getSiblings()) output.append(sanitize(sibling));
		return output;
	}

	private static boolean containsSensitive(Component input) {
		if (input.getContents() instanceof TranslatableContents translation) {
			if (ownsKey(translation.getKey())) return true;
			for (Object arg : translation.getArgs())
				if (arg instanceof Component text && containsSensitive(text)) return true;
		} else if (input.getContents() instanceof KeybindContents keybind && ownsKey(keybind.getName())) return true;
		for (Component sibling : input.getSiblings()) if (containsSensitive(sibling)) return true;
		return false;
	}

	private static boolean ownsKey(String key) {
		return key.startsWith("rennotec.")
				|| key.startsWith("key.rennotec.")
				|| key.startsWith("key.category.rennotec.")
				|| key.equals("key.categories.rennotec")
				|| key.startsWith("key.categories.rennotec.")
				|| key.equals("key.categories.rennotec_extras");
	}

	/**
	 * For example, "Hi %s and %2$s" with arguments [A, B] gives "Hi A and B". Any other conversion
	 * such as %d, or an index out of range such as %3$s, returns the raw template as a literal.
	 */
	private static MutableComponent fallback(String template, Object[] args) {
		MutableComponent result = Component.empty();
		Matcher matcher = FORMAT.matcher(template);
		int position = 0, nextArg = 0;
		try {
			while (matcher.find(position)) {
				appendLiteral(result, template.substring(position, matcher.start()));
				if (matcher.group().equals("%%")) result.append("%");
				else if (matcher.group(2).equals("s")) {
					// Unnumbered placeholders count up on their own, apart from numbered ones.
					// %0$s gives index -1 and is rejected.
					int index = matcher.group(1) == null ? nextArg++ : Integer.parseInt(matcher.group(1)) - 1;
					if (index < 0 || index >= args.length) return Component.literal(template);
					Object arg = args[index];
					result.append(arg instanceof Component text ? text : Component.literal(String.valueOf(arg)));
				} else return Component.literal(template);
				position = matcher.end();
			}
			appendLiteral(result, template.substring(position));
			return result;
		} catch (IllegalArgumentException malformedFormat) {
			// A NumberFormatException from an oversized position is also an
			// IllegalArgumentException, so it lands here too.
			return Component.literal(template);
		}
	}

	private static void appendLiteral(MutableComponent result, String text) {
		// A % between matches is one the pattern could not parse. It aborts the whole fill through
		// the catch in fallback.
		if (text.indexOf('%') >= 0) throw new IllegalArgumentException("Invalid translation format");
		result.append(text);
	}
}
