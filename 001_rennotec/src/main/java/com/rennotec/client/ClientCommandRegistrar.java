/*
 * Registers the client-side Brigadier commands for creating waypoints and sharing the player's
 * position, and leaves the waypoint work itself to two callbacks supplied by the caller. register
 * hooks registerCommands onto Fabric's client command registration event, so the tree is built on
 * the dispatcher each firing provides. registerCommands first lets two other registrars add their
 * commands, then builds wwp_add with an autopick branch and coordinate branches, an add_add alias,
 * and coords. Every executing branch first asks ServerPolicyFeedback whether to reject the action
 * and returns 0 if it does.
 */
package com.rennotec.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.rennotec.client.compat.ClientMessageCompat;
import com.rennotec.client.dev.DeveloperCommandRegistrar;
import com.rennotec.client.screen.SettingsScreen;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

@Environment(EnvType.CLIENT)
public final class ClientCommandRegistrar {
    private ClientCommandRegistrar() {
    }

    /**
     * The registry access passed by the event is ignored; only the dispatcher is forwarded.
     */
    public static void register(ChatWaypointOpener chatWaypointOpener, AutoPickTestCreator autoPickTestCreator) {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
                registerCommands(dispatcher, chatWaypointOpener, autoPickTestCreator));
    }

    public static void registerCommands(CommandDispatcher<?> dispatcher, ChatWaypointOpener chatWaypointOpener,
            AutoPickTestCreator autoPickTestCreator) {
        // Unchecked cast. Callers must pass a dispatcher whose source type is SharedSuggestionProvider, or the
        // registered nodes will fail at runtime.
        final CommandDispatcher<net.minecraft.commands.SharedSuggestionProvider> commands =
                (CommandDispatcher<net.minecraft.commands.SharedSuggestionProvider>) dispatcher;

        // The utility registrar gets a line sink that shows each string it emits as a literal chat
        // message.
        WUtilityCommandRegistrar.register(commands, line -> ClientMessageCompat.chat(
                Minecraft.getInstance(), Component.literal(line)));
        // Developer commands receive a callback that opens the developer settings screen rather
        // than building it themselves.
        DeveloperCommandRegistrar.register(commands, SettingsScreen::openDeveloperSettings);

        LiteralArgumentBuilder<net.minecraft.commands.SharedSuggestionProvider> addRoot = literal("wwp_add");
        // The autopick branch reports success with 1 and the overlay only when the creator returns
        // true; a missing level or player, or a false result, yields 0 with no message.
        addRoot = addRoot.then(literal("autopick").executes(ctx -> {
            if (ServerPolicyFeedback.rejectIfDisabled(Minecraft.getInstance())) {
                return 0;
            }

            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null || mc.player == null) {
                return 0;
            }

            if (!autoPickTestCreator.create(mc)) {
                return 0;
            }

            ClientMessageCompat.overlay(mc, Component.literal("rennoTec: Created AutoPick test waypoint."));
            return 1;
        }));

        // Both coordinate forms hang under the same x argument: two numbers map to open(x, null,
        // z, true) and three to open(x, y, z, false), so "/wwp_add 100 -50" and "/wwp_add 100 64
        // -50" differ only in how y is passed.
        addRoot = addRoot
                .then(argument("x", IntegerArgumentType.integer())
                        .then(argument("z", IntegerArgumentType.integer())
                                .executes(ctx -> {
                                    if (ServerPolicyFeedback.rejectIfDisabled(Minecraft.getInstance())) {
                                        return 0;
                                    }

                                    int x = IntegerArgumentType.getInteger(ctx, "x");
                                    int z = IntegerArgumentType.getInteger(ctx, "z");

                                    Minecraft mc = Minecraft.getInstance();
                                    if (mc.level == null || mc.player == null) {
                                        return 0;
                                    }

                                    // The null y goes with noY true, so choosing a height is left
                                    // entirely to the opener.
                                    chatWaypointOpener.open(x, null, z, true);
                                    return 1;
                                }))
                .then(argument("y", IntegerArgumentType.integer())
                        .then(argument("z", IntegerArgumentType.integer())
                                .executes(ctx -> {
                                    if (ServerPolicyFeedback.rejectIfDisabled(Minecraft.getInstance())) {
                                        return 0;
                                    }

                                    int x = IntegerArgumentType.getInteger(ctx, "x");
                                    int y = IntegerArgumentType.getInteger(ctx, "y");
                                    int z = IntegerArgumentType.getInteger(ctx, "z");

                                    chatWaypointOpener.open(x, y, z, false);
                                    return 1;
                                }))));

        // The registered node is kept because the alias below must redirect to this exact node.
        LiteralCommandNode<net.minecraft.commands.SharedSuggestionProvider> addNode = commands.register(addRoot);

        // The redirect parses whatever follows add_add against wwp_add's children, so "/add_add 10
        // 20" runs the same branch as "/wwp_add 10 20".
        commands.register(literal("add_add").redirect(addNode));

        commands.register(literal("coords")
                .executes(ctx -> {
                    if (ServerPolicyFeedback.rejectIfDisabled(Minecraft.getInstance())) {
                        return 0;
                    }

                    Minecraft mc = Minecraft.getInstance();
                    if (mc.level == null || mc.player == null) {
                        return 0;
                    }

                    // blockPosition gives integer block coordinates, so a player standing in block
                    // (12, 64, -7) sends the chat text "12 64 -7" to everyone.
                    BlockPos pos = mc.player.blockPosition();
                    mc.player.connection.sendChat(pos.getX() + " " + pos.getY() + " "
                            + pos.getZ());
                    return 1;
                })
                .then(argument("player", StringArgumentType.word())
                        .suggests((ctx, builder) -> {
                            // With no getConnection result there are no suggestions, only an empty
                            // completion.
                            Minecraft mc = Minecraft.getInstance();
                            if (mc == null || mc.getConnection() == null) {
                                return builder.buildFuture();
                            }

                            // Names come from the client's online player list; entries without a
                            // profile or with a blank name are dropped, and the case-insensitive
                            // sort places "alex" before "Bob".
                            java.util.ArrayList<String> names = new java.util.ArrayList<>();
                            for (net.minecraft.client.multiplayer.PlayerInfo info : mc.getConnection().getOnlinePlayers()) {
                                if (info == null || info.getProfile() == null) {
                                    continue;
                                }
                                String name = info.getProfile().name();
                                if (name == null || name.isBlank()) {
                                    continue;
                                }
                                names.add(name);
                            }
                            names.sort(String.CASE_INSENSITIVE_ORDER);
                            return net.minecraft.commands.SharedSuggestionProvider.suggest(names, builder);
                        })
                        .executes(ctx -> {
                            if (ServerPolicyFeedback.rejectIfDisabled(Minecraft.getInstance())) {
                                return 0;
                            }

                            Minecraft mc = Minecraft.getInstance();
                            if (mc.level == null || mc.player == null) {
                                return 0;
                            }

                            // The name is taken as typed and is not checked against the suggestion
                            // list, so any single word is sent as the msg target.
                            String player = StringArgumentType.getString(ctx, "player");
                            BlockPos pos = mc.player.blockPosition();
                            // sendCommand is given the command text without a leading slash, so
                            // the player at block (12, 64, -7) targeting "Bob" sends "msg Bob 12
                            // 64 -7".
                            mc.player.connection.sendCommand("msg " + player + " " + pos.getX() + " "
                                    + pos.getY() + " " + pos.getZ());
                            return 1;
                        }))
                .then(argument("rest", StringArgumentType.greedyString())
                        .executes(ctx -> {
                            // The greedy rest argument catches input that the single-word player
                            // branch cannot consume, such as "/coords a b", and answers it with a
                            // usage line.
                            if (ServerPolicyFeedback.rejectIfDisabled(Minecraft.getInstance())) {
                                return 0;
                            }

                            // Usage is printed only when gui and its getChat both
                            // exist.
                            if (Minecraft.getInstance().gui == null
                                    || Minecraft.getInstance().gui.hud.getChat() == null) {
                                return 0;
                            }

                            ClientMessageCompat.chat(Minecraft.getInstance(),
                                    Component.literal("Usage: /coords or /coords <player>"));
                            // Returning 0 after printing usage marks the command as unsuccessful,
                            // even though a message was shown.
                            return 0;
                        })));
    }

    /**
     * The cast through a wildcard pins the source type to SharedSuggestionProvider, so the builders chain onto
     * the cast dispatcher.
     */
    private static LiteralArgumentBuilder<net.minecraft.commands.SharedSuggestionProvider> literal(String name) {
        return (LiteralArgumentBuilder<net.minecraft.commands.SharedSuggestionProvider>) (LiteralArgumentBuilder<?>) LiteralArgumentBuilder.literal(name);
    }

    /**
     * Same double cast as literal, applied to argument builders; the value type T of the argument
     * is kept, so the getters in the executors return the expected type.
     */
    private static <T> RequiredArgumentBuilder<net.minecraft.commands.SharedSuggestionProvider, T> argument(String name, ArgumentType<T> type) {
        return (RequiredArgumentBuilder<net.minecraft.commands.SharedSuggestionProvider, T>) (RequiredArgumentBuilder<?, ?>) RequiredArgumentBuilder.argument(name, type);
    }

    /**
     * Callers in this file pass a null y exactly when noY is true, and a boxed y with noY false
     * otherwise.
     */
    @FunctionalInterface
    @Environment(EnvType.CLIENT)
    public interface ChatWaypointOpener {
        void open(int x, Integer y, int z, boolean noY);
    }

    /**
     * The boolean result decides whether the autopick command shows its confirmation overlay and
     * returns 1, or returns 0 silently.
     */
    @FunctionalInterface
    @Environment(EnvType.CLIENT)
    public interface AutoPickTestCreator {
        boolean create(Minecraft client);
    }
}
