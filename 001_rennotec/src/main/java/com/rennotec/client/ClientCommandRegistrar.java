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
import net.minecraft.class_2172;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_640;

@Environment(EnvType.CLIENT)
public final class ClientCommandRegistrar {
    private ClientCommandRegistrar() {
    }

    /**
     * Commands are built each time the callback fires, on the dispatcher it supplies.
     */
    public static void register(ChatWaypointOpener chatWaypointOpener, AutoPickTestCreator autoPickTestCreator) {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
                registerCommands(dispatcher, chatWaypointOpener, autoPickTestCreator));
    }

    public static void registerCommands(CommandDispatcher<?> dispatcher, ChatWaypointOpener chatWaypointOpener,
            AutoPickTestCreator autoPickTestCreator) {
        // Unchecked cast. Callers must pass a dispatcher whose source type is class_2172, or the
        // registered nodes will fail at runtime.
        final CommandDispatcher<net.minecraft.class_2172> commands =
                (CommandDispatcher<net.minecraft.class_2172>) dispatcher;

        // Each line the utility commands emit is shown in chat as literal text.
        WUtilityCommandRegistrar.register(commands, line -> ClientMessageCompat.chat(
                class_310.method_1551(), class_2561.method_43470(line)));
        DeveloperCommandRegistrar.register(commands, SettingsScreen::openDeveloperSettings);

        // Must match ChatWaypointIntegration.ADD_COMMAND, which intercepts the same text before it
        // is sent. Each executor returns 1 on success and 0 when it does nothing.
        LiteralArgumentBuilder<net.minecraft.class_2172> addRoot = literal("wwp_add");
        // Fails with 0 when there is no world or player, or when the creator reports it made
        // nothing. The confirmation appears only on success.
        addRoot = addRoot.then(literal("autopick").executes(ctx -> {
            if (ServerPolicyFeedback.rejectIfDisabled(class_310.method_1551())) {
                return 0;
            }

            class_310 mc = class_310.method_1551();
            if (mc.field_1687 == null || mc.field_1724 == null) {
                return 0;
            }

            if (!autoPickTestCreator.create(mc)) {
                return 0;
            }

            ClientMessageCompat.overlay(mc, class_2561.method_43470("rennoTec: Created AutoPick test waypoint."));
            return 1;
        }));

        addRoot = addRoot
                .then(argument("x", IntegerArgumentType.integer())
                        .then(argument("z", IntegerArgumentType.integer())
                                .executes(ctx -> {
                                    if (ServerPolicyFeedback.rejectIfDisabled(class_310.method_1551())) {
                                        return 0;
                                    }

                                    int x = IntegerArgumentType.getInteger(ctx, "x");
                                    int z = IntegerArgumentType.getInteger(ctx, "z");

                                    class_310 mc = class_310.method_1551();
                                    if (mc.field_1687 == null || mc.field_1724 == null) {
                                        return 0;
                                    }

                                    // Two integers are read as x and z. y is passed as null with
                                    // noY set.
                                    chatWaypointOpener.open(x, null, z, true);
                                    return 1;
                                }))
                .then(argument("y", IntegerArgumentType.integer())
                        .then(argument("z", IntegerArgumentType.integer())
                                .executes(ctx -> {
                                    if (ServerPolicyFeedback.rejectIfDisabled(class_310.method_1551())) {
                                        return 0;
                                    }

                                    int x = IntegerArgumentType.getInteger(ctx, "x");
                                    int y = IntegerArgumentType.getInteger(ctx, "y");
                                    int z = IntegerArgumentType.getInteger(ctx, "z");

                                    chatWaypointOpener.open(x, y, z, false);
                                    return 1;
                                }))));

        // The node is kept so the alias below can point at it.
        LiteralCommandNode<net.minecraft.class_2172> addNode = commands.register(addRoot);

        // A redirect reuses every child of wwp_add, so the alias accepts the same argument forms.
        commands.register(literal("add_add").redirect(addNode));

        commands.register(literal("coords")
                .executes(ctx -> {
                    if (ServerPolicyFeedback.rejectIfDisabled(class_310.method_1551())) {
                        return 0;
                    }

                    class_310 mc = class_310.method_1551();
                    if (mc.field_1687 == null || mc.field_1724 == null) {
                        return 0;
                    }

                    // The player's block position is sent as "x y z", e.g. "12 64 -30", separated
                    // by single spaces.
                    class_2338 pos = mc.field_1724.method_24515();
                    mc.field_1724.field_3944.method_45729(pos.method_10263() + " " + pos.method_10264() + " "
                            + pos.method_10260());
                    return 1;
                })
                .then(argument("player", StringArgumentType.word())
                        .suggests((ctx, builder) -> {
                            // With no method_1562 result there are no suggestions, only an empty
                            // completion.
                            class_310 mc = class_310.method_1551();
                            if (mc == null || mc.method_1562() == null) {
                                return builder.buildFuture();
                            }

                            java.util.ArrayList<String> names = new java.util.ArrayList<>();
                            // Null entries, and entries without a name or with a blank name, are
                            // skipped. The names are sorted case-insensitively so "alex" and "Bob"
                            // interleave alphabetically.
                            for (net.minecraft.class_640 info : mc.method_1562().method_2880()) {
                                if (info == null || info.method_2966() == null) {
                                    continue;
                                }
                                String name = info.method_2966().name();
                                if (name == null || name.isBlank()) {
                                    continue;
                                }
                                names.add(name);
                            }
                            names.sort(String.CASE_INSENSITIVE_ORDER);
                            return net.minecraft.class_2172.method_9265(names, builder);
                        })
                        .executes(ctx -> {
                            if (ServerPolicyFeedback.rejectIfDisabled(class_310.method_1551())) {
                                return 0;
                            }

                            class_310 mc = class_310.method_1551();
                            if (mc.field_1687 == null || mc.field_1724 == null) {
                                return 0;
                            }

                            String player = StringArgumentType.getString(ctx, "player");
                            class_2338 pos = mc.field_1724.method_24515();
                            // The same "x y z" text is appended after "msg <player> ".
                            mc.field_1724.field_3944.method_45730("msg " + player + " " + pos.method_10263() + " "
                                    + pos.method_10264() + " " + pos.method_10260());
                            return 1;
                        }))
                .then(argument("rest", StringArgumentType.greedyString())
                        .executes(ctx -> {
                            if (ServerPolicyFeedback.rejectIfDisabled(class_310.method_1551())) {
                                return 0;
                            }

                            // Usage is printed only when field_1705 and its method_1743 both
                            // exist.
                            if (class_310.method_1551().field_1705 == null
                                    || class_310.method_1551().field_1705.method_1743() == null) {
                                return 0;
                            }

                            ClientMessageCompat.chat(class_310.method_1551(),
                                    class_2561.method_43470("Usage: /coords or /coords <player>"));
                            return 0;
                        })));
    }

    /**
     * The cast through a wildcard pins the source type to class_2172, so the builders chain onto
     * the cast dispatcher.
     */
    private static LiteralArgumentBuilder<net.minecraft.class_2172> literal(String name) {
        return (LiteralArgumentBuilder<net.minecraft.class_2172>) (LiteralArgumentBuilder<?>) LiteralArgumentBuilder.literal(name);
    }

    private static <T> RequiredArgumentBuilder<net.minecraft.class_2172, T> argument(String name, ArgumentType<T> type) {
        return (RequiredArgumentBuilder<net.minecraft.class_2172, T>) (RequiredArgumentBuilder<?, ?>) RequiredArgumentBuilder.argument(name, type);
    }

    @FunctionalInterface
    @Environment(EnvType.CLIENT)
    public interface ChatWaypointOpener {
        void open(int x, Integer y, int z, boolean noY);
    }

    @FunctionalInterface
    @Environment(EnvType.CLIENT)
    public interface AutoPickTestCreator {
        boolean create(class_310 client);
    }
}
