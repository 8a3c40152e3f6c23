/*
 * Tests the client waypoint-add commands. Each test registers them on a fresh Brigadier dispatcher
 * with two recording callbacks: one logs each requested position, the other logs each autopick
 * request. It then runs command strings and checks both the integer results and the logs. A new
 * Minecraft instance is built per test without a world. joinAWorld fills in the level and player,
 * which the two-number and autopick forms need.
 */
package com.rennotec.client;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.Connection;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ClientCommandRegistrarTest {
    @TempDir Path game;
    private final List<String> opened = new ArrayList<>();
    private final List<String> autoPicks = new ArrayList<>();
    private final CommandDispatcher<SharedSuggestionProvider> dispatcher = new CommandDispatcher<>();
    private Minecraft minecraft;

    @BeforeEach
    void register() {
        // The policy is static state, so it is reset first. Commands are then allowed unless a
        // test applies a policy itself.
        ServerFeaturePolicy.reset();
        minecraft = new Minecraft(game);
        // The first callback records x, y, z and the flag for a missing y as one string. The
        // second records one "autopick" per call.
        ClientCommandRegistrar.registerCommands(dispatcher,
                (x, y, z, noY) -> opened.add(x + " " + y + " " + z + " " + noY),
                client -> autoPicks.add("autopick"));
    }

    private int run(String command) throws CommandSyntaxException {
        // Returns the command's int result. In these tests 1 means it acted and 0 that it declined
        // without throwing.
        return dispatcher.execute(command, null);
    }

    private void joinAWorld() {
        minecraft.level = new ClientLevel(Level.OVERWORLD);
        minecraft.player = new LocalPlayer(minecraft, minecraft.level, new GameProfile(UUID.randomUUID(), "Player"),
                new ClientPacketListener(minecraft, new Connection(null, packet -> { })));
    }

    @Test
    void threeNumbersAreXYZAndTwoAreXZWithTheYLeftOpen() throws Exception {
        joinAWorld();
        assertEquals(1, run("wwp_add 10 64 -20"));
        assertEquals(1, run("wwp_add 10 -20"));
        assertEquals(1, run("add_add 1 2 3"));
        // The two-number form arrives with y as null and the missing-y flag true, so "10 -20" is
        // logged as "10 null -20 true".
        assertEquals(List.of("10 64 -20 false", "10 null -20 true", "1 2 3 false"), opened);
    }

    @Test
    void autopickAndTheTwoNumberFormNeedAWorld() throws Exception {
        // Without a world, both forms return 0 instead of throwing.
        assertEquals(0, run("wwp_add 10 -20"));
        assertEquals(0, run("wwp_add autopick"));
        joinAWorld();
        assertEquals(1, run("wwp_add autopick"));
        // Autopick goes only to the second callback and opens no position.
        assertEquals(List.of(), opened);
        assertEquals(List.of("autopick"), autoPicks);
    }

    @Test
    void otherFormsAreRefusedAndNothingRunsWhileTheServerDisablesTheMod() throws Exception {
        joinAWorld();
        // Four numbers, one number or a word in place of a number fail while parsing, so Brigadier
        // throws before any command code runs.
        assertThrows(CommandSyntaxException.class, () -> run("wwp_add 1 2 3 4"));
        assertThrows(CommandSyntaxException.class, () -> run("wwp_add 1"));
        assertThrows(CommandSyntaxException.class, () -> run("wwp_add one 2 3"));
        // The payload disables the whole mod, so a well-formed three-number command still returns
        // 0 and records nothing.
        ServerFeaturePolicy.apply(new com.rennotec.protocol.WaypointsPolicyPayload(1));
        assertEquals(0, run("wwp_add 1 2 3"));
        assertEquals(List.of(), opened);
    }
}
