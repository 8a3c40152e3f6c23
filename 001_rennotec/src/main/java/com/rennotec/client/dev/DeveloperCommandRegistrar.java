/*
 * Builds a client-side /dev command tree on a caller-supplied Brigadier dispatcher, but only when
 * DeveloperPreviewState reports that the JVM property is enabled. Leaves defined here either
 * change session-only preview values held in DeveloperPreviewState or queue a preview screen to
 * open on the client. The bare root and the "free" node print help through the feedback consumer
 * instead. These branches only change in-memory presentation state or open screens.
 */
package com.rennotec.client.dev;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.rennotec.client.screen.MembershipCelebrationScreen;
import com.rennotec.client.screen.MembershipOfferScreen;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

/** Registers hidden /dev commands only when explicitly enabled on the client JVM. */
public final class DeveloperCommandRegistrar {
    private DeveloperCommandRegistrar() {}

    public static <S> void register(CommandDispatcher<S> dispatcher, Consumer<String> feedback) {
        // The property is checked once, at registration, so setting it after the dispatcher is
        // built does not add the commands. The state getters still recheck it on every read.
        if (!DeveloperPreviewState.enabled()) return;
        // The generic source type S lets the same tree register on any dispatcher, since none of
        // these commands read the source.
        dispatcher.register(LiteralArgumentBuilder.<S>literal("dev")
            .executes(ctx -> help(feedback))
            .then(celebrations())
            .then(trialPreview())
            .then(TemplatePreviewDevCommands.branch())
            .then(LiteralArgumentBuilder.<S>literal("sharing")
                .then(LiteralArgumentBuilder.<S>literal("exhausted").executes(ctx -> openCreditPreview(true)))
                .then(LiteralArgumentBuilder.<S>literal("default").executes(ctx -> openCreditPreview(false))))
            .then(LiteralArgumentBuilder.<S>literal("free").executes(ctx -> help(feedback))
                .then(LiteralArgumentBuilder.<S>literal("off").executes(ctx -> {
                    // Null switches the free preview off, and the help text then shows "off" for
                    // the current date.
                    DeveloperPreviewState.setFreeUntil(null);
                    feedback.accept("Free-party preview disabled.");
                    return 1;
                })).then(LiteralArgumentBuilder.<S>literal("until").then(RequiredArgumentBuilder.<S, String>argument(
                    "date", StringArgumentType.word()).executes(ctx -> {
                    try {
                        // LocalDate.parse accepts only ISO year-month-day text. Any other form
                        // throws DateTimeParseException, which is caught below and answered with
                        // usage help and a result of 0 instead of 1.
                        LocalDate date = LocalDate.parse(StringArgumentType.getString(ctx, "date"));
                        DeveloperPreviewState.setFreeUntil(date);
                        feedback.accept("Preview enabled until " + date + ". Open Power this party to inspect it. No access is granted.");
                        return 1;
                    } catch (DateTimeParseException error) {
                        feedback.accept("Use a valid date: /dev free until YYYY-MM-DD (for example 2026-10-31).");
                        return 0;
                    }
            })))));
    }

    /**
     * Always returns 1 after sending four feedback lines. freeUntil() reads through enabled(), so
     * it shows the stored date, or "off" when none is set.
     */
    private static int help(Consumer<String> feedback) {
        feedback.accept("Sharing popup previews: /dev sharing exhausted | default. Presentation only; no credits or membership change.");
        feedback.accept("Patreon button preview: /dev trial on | off | reset. Presentation only; no entitlement or trial is granted.");
        feedback.accept("Celebration demos: /dev celebration [swirl|aurora|constellation|arc|current|comets]. Press Continue to play; keys 1–6 switch demos.");
        feedback.accept("Developer previews: /dev free until YYYY-MM-DD | /dev free off. Current date: "
            + (DeveloperPreviewState.freeUntil() == null ? "off" : DeveloperPreviewState.freeUntil())
            + ". Session-only; no free access is granted.");
        return 1;
    }

    private static <S> LiteralArgumentBuilder<S> celebrations() {
        // Without a subcommand, the celebration opens variant 0, the first name in the list.
        var command = LiteralArgumentBuilder.<S>literal("celebration").executes(ctx -> openCelebration(0));
        String[] names = {"swirl", "aurora", "constellation", "arc", "current", "comets"};
        for (int i = 0; i < names.length; i++) {
            // Copies the loop index into an effectively final local so that each lambda captures
            // its own variant. Index i of names maps to variant i, so "arc" opens variant 3.
            int variant = i;
            command.then(LiteralArgumentBuilder.<S>literal(names[i]).executes(ctx -> openCelebration(variant)));
        }
        return command;
    }

    private static <S> LiteralArgumentBuilder<S> trialPreview() {
        var command = LiteralArgumentBuilder.<S>literal("trial");
        for (String value : new String[] {"on", "off", "reset"}) {
            command.then(LiteralArgumentBuilder.<S>literal(value).executes(ctx -> {
                // "reset" stores null, "on" stores true and "off" stores false. Null is also what
                // the getter returns when the property is off.
                DeveloperPreviewState.setTrialPreview(value.equals("reset") ? null : value.equals("on"));
                return 1;
            }));
        }
        return command;
    }

    /** Opens the demo on the next client tick. */
    private static int openCelebration(int variant) {
        return openNextTick(() -> MembershipCelebrationScreen.openDemo(variant));
    }

    private static int openCreditPreview(boolean exhausted) {
        return openNextTick(() -> MembershipOfferScreen.openCreditPreview(exhausted));
    }

    private static int openNextTick(Runnable open) {
        // schedule queues the Runnable on the client's task executor rather than opening the
        // screen inside the command callback. The result 1 reports success before the screen has
        // actually opened.
        Minecraft.getInstance().schedule(open);
        return 1;
    }
}
