package com.rennotec.client;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_2572;
import net.minecraft.class_2588;
import net.minecraft.class_5250;

/** Replaces the mod's own translation and keybind keys in text with their plain fallback text. */
@Environment(EnvType.CLIENT)
public final class SignTextPrivacy {
	/**
	 * Matches "%%", "%s", "%2$s", any other single-letter conversion, or a lone "%" at the end.
	 * Group 1 is the 1-based position and group 2 the conversion.
	 */
	private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");

	private SignTextPrivacy() {}

	public static class_2561 sanitize(class_2561 input) {
		// Keys are exposed only when both system properties are true.
		if (Boolean.getBoolean("rennotec.exposeTranslationKeys")
				&& Boolean.getBoolean("rennotec.devCommands")) return input;
		// Text with no owned key is returned as the same instance.
		if (!containsSensitive(input)) return input;
		class_5250 output;
		if (input.method_10851() instanceof class_2588 translation) {
			// Args are cloned so sanitizing never writes into the original translation's array.
			Object[] args = translation.method_11023().clone();
			for (int i = 0; i < args.length; i++)
				if (args[i] instanceof class_2561 t) args[i] = sanitize(t);
			// An owned key becomes its fallback text, or the key itself when there is no fallback.
			// Other translations are rebuilt with sanitized args.
			output = ownsKey(translation.method_11022())
					? fallback(translation.method_48323() == null ? translation.method_11022() : translation.method_48323(), args)
					: class_5250.method_43477(new class_2588(translation.method_11022(), translation.method_48323(), args));
		} else if (input.method_10851() instanceof class_2572 keybind && ownsKey(keybind.method_10901())) {
			output = class_2561.method_43470(keybind.method_10901());
		} else {
			output = class_5250.method_43477(input.method_10851());
		}
		// Style and siblings carry over, so only owned keys change.
		output.method_10862(input.method_10866());
		for (class_2561 sibling : input.method_10855()) output.method_10852(sanitize(sibling));
		return output;
	}

	private static boolean containsSensitive(class_2561 input) {
		if (input.method_10851() instanceof class_2588 translation) {
			if (ownsKey(translation.method_11022())) return true;
			for (Object arg : translation.method_11023())
				if (arg instanceof class_2561 text && containsSensitive(text)) return true;
		} else if (input.method_10851() instanceof class_2572 keybind && ownsKey(keybind.method_10901())) return true;
		for (class_2561 sibling : input.method_10855()) if (containsSensitive(sibling)) return true;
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
	 * Supports only "%%", "%s" and "%n$s". Any other conversion, an out-of-range index, or a stray
	 * "%" returns the raw template as literal text. For example, "%2$s of %1$s" with args [a, b]
	 * gives "b of a".
	 */
	private static class_5250 fallback(String template, Object[] args) {
		class_5250 result = class_2561.method_43473();
		Matcher matcher = FORMAT.matcher(template);
		int position = 0, nextArg = 0;
		try {
			while (matcher.find(position)) {
				appendLiteral(result, template.substring(position, matcher.start()));
				if (matcher.group().equals("%%")) result.method_27693("%");
				else if (matcher.group(2).equals("s")) {
					// Positional references do not advance nextArg. A position too large for an
					// int throws NumberFormatException, which the catch below handles.
					int index = matcher.group(1) == null ? nextArg++ : Integer.parseInt(matcher.group(1)) - 1;
					if (index < 0 || index >= args.length) return class_2561.method_43470(template);
					Object arg = args[index];
					result.method_10852(arg instanceof class_2561 text ? text : class_2561.method_43470(String.valueOf(arg)));
				} else return class_2561.method_43470(template);
				position = matcher.end();
			}
			appendLiteral(result, template.substring(position));
			return result;
		} catch (IllegalArgumentException malformedFormat) {
			return class_2561.method_43470(template);
		}
	}

	private static void appendLiteral(class_5250 result, String text) {
		// A "%" left in literal text, such as "% " or "%5d", was not matched by FORMAT. The throw
		// sends it to the template fallback.
		if (text.indexOf('%') >= 0) throw new IllegalArgumentException("Invalid translation format");
		result.method_27693(text);
	}
}
