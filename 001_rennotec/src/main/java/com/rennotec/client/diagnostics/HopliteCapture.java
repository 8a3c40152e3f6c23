/*
 * Records client-side diagnostic events as JSON lines, but only when the rennotec.hopliteCapture
 * property is true and the current server's host matches one fixed domain or a subdomain of it.
 * command and chat record an event immediately. tick takes a snapshot at most every 250 ms and
 * records context, screen and tab list only when their JSON differs from the last value of that
 * kind. The first call to record starts one daemon writer thread, which receives serialized events
 * through a bounded queue and appends each as a line to a new timestamped file under logs.
 */
package com.rennotec.client.diagnostics;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.rennotec.WaypointsMod;
import com.rennotec.client.compat.ClientScreenCompat;

import java.io.BufferedWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;

/** Opt-in diagnostics for Hoplite; records nothing unless enabled. */
public final class HopliteCapture {
    /**
     * Read once at class load, so changing the property later has no effect.
     */
    private static final boolean ENABLED = Boolean.getBoolean("rennotec.hopliteCapture");
    private static final Gson JSON = new Gson();
    /**
     * A capacity of 4096 bounds memory if the writer falls behind, and offer never blocks the game
     * thread.
     */
    private static final ArrayBlockingQueue<String> QUEUE = new ArrayBlockingQueue<>(4096);
    /**
     * Holds the last serialized JSON per kind ("context", "screen", "tab_list"), which changed
     * uses to suppress repeats. It is cleared whenever capture is inactive, so the next active
     * tick records every kind afresh.
     */
    private static final Map<String, String> LAST = new HashMap<>();
    private static boolean started;
    private static long nextSnapshot;
    private static long dropped;

    private HopliteCapture() {}

    private static boolean active() {
        if (!ENABLED) return false;
        ServerData server = Minecraft.getInstance().getCurrentServer();
        if (server == null) return false;
        // Any port after the first colon is dropped and case is ignored, so "Host:25565" and
        // "host" compare equal. Because endsWith checks a leading dot, a host that merely ends in
        // the same letters without the dot does not match.
        String host = server.ip.toLowerCase(Locale.ROOT).split(":", 2)[0];
        return host.equals("hoplite.gg") || host.endsWith(".hoplite.gg");
    }

    public static void command(String command) {
        if (!active() || command == null) return;
        // Only the first word, lowercased, decides relevance. For roots outside the set, only that
        // word is logged and the arguments are replaced.
        String root = command.split(" ", 2)[0].toLowerCase(Locale.ROOT);
        boolean relevant = Set.of("party", "p", "friends", "friend", "f").contains(root);
        record("command", relevant ? command : root + " [arguments omitted]");
    }

    public static void chat(Component message) {
        if (!active() || message == null) return;
        JsonObject data = new JsonObject();
        data.addProperty("text", message.getString());
        data.addProperty("component", message.toString());
        record("chat", data);
    }

    public static void tick(Minecraft client) {
        if (!active()) { LAST.clear(); return; }
        long now = System.currentTimeMillis();
        // nextSnapshot starts at 0, so the first active tick always takes a snapshot. Later ticks
        // within 250 ms of it return early.
        if (now < nextSnapshot) return;
        nextSnapshot = now + 250L;

        JsonObject context = new JsonObject();
        // getCurrentServer is non-null here because active() has just checked it.
        context.addProperty("server", client.getCurrentServer().ip);
        context.addProperty("account", client.getUser().getName());
        context.addProperty("dimension", client.level == null ? "" : client.level.dimension().toString());
        changed("context", context);

        JsonObject screen = new JsonObject();
        screen.addProperty("class", ClientScreenCompat.screen(client) == null ? "" : ClientScreenCompat.screen(client).getClass().getName());
        screen.addProperty("title", ClientScreenCompat.screen(client) == null ? "" : ClientScreenCompat.screen(client).getTitle().getString());
        // Slots are listed only for container screens, and empty slots are skipped, so the
        // recorded slot indices can have gaps.
        if (ClientScreenCompat.screen(client) instanceof AbstractContainerScreen<?> container) {
            JsonArray slots = new JsonArray();
            for (Slot slot : container.getMenu().slots) {
                ItemStack item = slot.getItem();
                if (item.isEmpty()) continue;
                JsonObject entry = new JsonObject();
                entry.addProperty("slot", slot.index);
                entry.addProperty("item", BuiltInRegistries.ITEM.getKey(item.getItem()).toString());
                entry.addProperty("name", item.getHoverName().getString());
                entry.addProperty("count", item.getCount());
                ItemLore lore = item.get(DataComponents.LORE);
                if (lore != null) {
                    JsonArray lines = new JsonArray();
                    for (Component line : lore.lines()) lines.add(line.getString());
                    entry.add("lore", lines);
                }
                slots.add(entry);
            }
            screen.add("slots", slots);
        }
        changed("screen", screen);

        // Without a connection the tab list is skipped, and its LAST entry is left unchanged.
        if (client.getConnection() != null) {
            JsonArray players = new JsonArray();
            for (PlayerInfo player : client.getConnection().getOnlinePlayers()) {
                JsonObject entry = new JsonObject();
                entry.addProperty("profile", player.getProfile().toString());
                entry.addProperty("display", player.getTabListDisplayName() == null ? "" : player.getTabListDisplayName().getString());
                players.add(entry);
            }
            changed("tab_list", players);
        }
    }

    private static void changed(String kind, Object data) {
        String value = JSON.toJson(data);
        // Map.put returns the previous value, or null the first time. The event is therefore
        // recorded when the kind is new or its JSON has changed.
        if (!value.equals(LAST.put(kind, value))) record(kind, data);
    }

    /**
     * synchronized guards started and dropped because command, chat and tick all funnel into this
     * method. It also ensures only one writer thread is created.
     */
    private static synchronized void record(String kind, Object data) {
        if (!started) {
            started = true;
            Path file = Minecraft.getInstance().gameDirectory.toPath()
                .resolve("logs/hoplite-capture-" + System.currentTimeMillis() + ".jsonl");
            Thread writer = new Thread(() -> write(file), "rennotec-hoplite-capture");
            writer.setDaemon(true); writer.start();
        }
        JsonObject event = new JsonObject();
        event.addProperty("time", Instant.now().toString());
        // droppedEvents carries the running count of events lost before this one.
        event.addProperty("type", kind); event.addProperty("droppedEvents", dropped);
        event.add("data", JSON.toJsonTree(data));
        // When the queue is full, offer returns false immediately. The event is then lost, and
        // only the counter records it.
        if (!QUEUE.offer(JSON.toJson(event))) {
            dropped++;
        }
    }

    private static void write(Path file) {
        try {
            Files.createDirectories(file.getParent());
            try (BufferedWriter out = Files.newBufferedWriter(file, StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW)) {
                // take blocks until an event arrives. Flushing after every line keeps the file
                // current at the cost of one write per event. The loop ends only through an
                // exception.
                while (true) { out.write(QUEUE.take()); out.newLine(); out.flush(); }
            }
        } catch (Exception error) {
            // Any I/O failure or interruption ends the writer for the rest of the session. Because
            // started stays true, no new writer is created, and the queue fills until offers fail
            // and are counted as dropped.
            WaypointsMod.LOGGER.warn("Hoplite capture stopped: {}", error.toString());
        }
    }
}
