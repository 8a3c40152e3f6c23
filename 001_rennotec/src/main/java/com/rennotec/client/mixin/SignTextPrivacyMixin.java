/*
 * After SignText's getMessage and getMessages return, each line is run through
 * SignTextPrivacy.sanitize and its result is substituted.
 */
package com.rennotec.client.mixin;

import com.rennotec.client.SignTextPrivacy;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.SignText;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Passes sign text returned by the single-line and all-lines accessors through SignTextPrivacy.
// The array is only copied when at least one line was replaced.
@Environment(EnvType.CLIENT)
@Mixin(SignText.class)
public class SignTextPrivacyMixin {
	@Inject(method = "getMessage", at = @At("RETURN"), cancellable = true)
	private void rennotec$protectMessage(int line, boolean front, CallbackInfoReturnable<Component> cir) {
		// The single-line result is always replaced with sanitize's output, even when it is
		// unchanged.
		cir.setReturnValue(SignTextPrivacy.sanitize(cir.getReturnValue()));
	}

	@Inject(method = "getMessages", at = @At("RETURN"), cancellable = true)
	private void rennotec$protectMessages(boolean front, CallbackInfoReturnable<Component[]> cir) {
		Component[] lines = cir.getReturnValue();
		// The working array starts out as the returned array itself, so the reference check below
		// spots the first change.
		Component[] protectedLines = lines;

		for (int i = 0; i < protectedLines.length; i++) {
			Component replacement = SignTextPrivacy.sanitize(lines[i]);
			// Reference inequality counts any distinct Component as a replacement, even an equal
			// one.
			if (replacement != lines[i]) {
				if (protectedLines == lines) {
					// Copying here keeps the caller's returned array unmodified.
					protectedLines = lines.clone();
				}
				protectedLines[i] = replacement;
			}
		}

		// For example, if all four lines come back unchanged, or the array is empty, the original
		// array is returned as is.
		if (protectedLines != lines) {
			cir.setReturnValue(protectedLines);
		}
	}
}
