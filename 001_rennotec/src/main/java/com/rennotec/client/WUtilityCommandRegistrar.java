/*
 * Registers a client-only "wutility" command which, when run without arguments, sends one status
 * line per entry that WUtilityRestrictions derives from the server's disabled-feature mask to the
 * caller-supplied feedback consumer, then returns 1.
 */
package com.rennotec.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class WUtilityCommandRegistrar {
    private WUtilityCommandRegistrar() {
    }

    public static <S> void register(CommandDispatcher<S> dispatcher, Consumer<String> feedback) {
        dispatcher.register(LiteralArgumentBuilder.<S>literal("wutility")
                .executes(ctx -> {
                    WUtilityRestrictions.statusLines(ServerFeaturePolicy.disabledMask()).forEach(feedback);
                    // A nonzero developer mask means at least one local /dev restriction bit is
                    // set, so the reset hint follows the status lines.
                    if (ServerFeaturePolicy.developerDisabledMask() != 0) {
                        feedback.accept("Local /dev restrictions are included. Reset Dev to clear them.");
                    }
                    return 1;
                }));
    }
}
