/*
 * Connects chat text to waypoint creation through three static callbacks that register stores
 * before it hooks the chat and game message events. Incoming messages go to handleIncomingMessage,
 * which creates a supply-drop marker when coordinates are found, the text mentions "supply drop"
 * and the config flags allow it. handleOutgoingMessage catches the typed ADD_COMMAND and hands the
 * parsed coordinates to the opener. withClickableCoords embeds that same command into received
 * text. Until register runs, the callbacks are null and both handlers do nothing.
 */
package com.rennotec.client;

import java.util.Locale;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;

public final class ChatWaypointIntegration {
    /**
     * Matched by handleOutgoingMessage and embedded by withClickableCoords, so both sides stay
     * consistent only while they share this one constant.
     */
    public static final String ADD_COMMAND = "wwp_add";

    private static Supplier<ModConfig> configSupplier;
    private static CreateFromCoordinates coordinateOpener;
    private static SupplyDropCreator supplyDropCreator;

    private ChatWaypointIntegration() {
    }

    public static void register(
        Supplier<ModConfig> configSupplier,
        CreateFromCoordinates createFromCoordinates,
        SupplyDropCreator supplyDropCreator
    ) {
        ChatWaypointIntegration.configSupplier = configSupplier;
        ChatWaypointIntegration.coordinateOpener = createFromCoordinates;
        ChatWaypointIntegration.supplyDropCreator = supplyDropCreator;

        // CHAT listeners take five arguments, so this lambda fixes overlay to false; GAME's
        // (message, overlay) signature matches the handler directly.
        ClientReceiveMessageEvents.CHAT.register((message, signedMessage, sender, params, receivedAt) -> handleIncomingMessage(message, false));
        ClientReceiveMessageEvents.GAME.register(ChatWaypointIntegration::handleIncomingMessage);
    }

    public static boolean handleOutgoingMessage(String message) {
        // Null becomes empty and fails the prefix check; the slash is optional, so "/wwp_add 10 64
        // -5" and "wwp_add 10 64 -5" are treated alike.
        String raw = message == null ? "" : message.trim();
        if (raw.startsWith("/")) {
            raw = raw.substring(1);
        }
        if (!raw.startsWith(ADD_COMMAND)) {
            return false;
        }
        if (!ServerFeaturePolicy.allowsMod()) {
            return false;
        }

        // Only the text after the command name is parsed; returning true from here on means the
        // message was consumed.
        ChatCoordinateService.Coordinates coords = ChatCoordinateService.find(raw.substring(ADD_COMMAND.length()).trim());
        if (coords == null || coordinateOpener == null) {
            return false;
        }

        // A missing y is passed as null and flagged as a placeholder.
        coordinateOpener.open(coords.x(), coords.y(), coords.z(), coords.y() == null);
        return true;
    }

    public static void handleIncomingMessage(net.minecraft.network.chat.Component message, boolean overlay) {
        // A null config is passed on and simply disables auto supply drops below.
        ModConfig config = configSupplier != null ? configSupplier.get() : null;
        SupplyDropCreator creator = supplyDropCreator;
        if (creator == null) {
            return;
        }
        handleIncomingMessage(message, overlay, config, creator);
    }

    public static boolean handleIncomingMessage(
        net.minecraft.network.chat.Component message,
        boolean overlay,
        ModConfig config,
        SupplyDropCreator supplyDropCreator
    ) {
        // Null and overlay messages are skipped; every path returns true.
        if (message == null || overlay) {
            return true;
        }

        String plain = message.getString().trim();
        ChatCoordinateService.Coordinates coords = ChatCoordinateService.find(plain);

        boolean autoSupply = ServerFeaturePolicy.allowsMod()
            && config != null
            && config.hopliteEnabled
            && config.hopliteAutoSupplyDropWaypoints;
        // The keyword match is case-insensitive; only x and z reach the creator, any parsed y is
        // dropped.
        if (autoSupply && coords != null && !plain.isBlank()
            && plain.toLowerCase(Locale.ROOT).contains("supply drop")) {
            supplyDropCreator.create(coords.x(), coords.z());
        }
        return true;
    }

    public static net.minecraft.network.chat.Component withClickableCoords(net.minecraft.network.chat.Component message) {
        if (!ServerFeaturePolicy.allowsMod()) {
            return message;
        }
        return ChatCoordinateService.withClickableCoordinates(message, ADD_COMMAND);
    }

    @FunctionalInterface
    public interface CreateFromCoordinates {
        void open(int x, Integer y, int z, boolean placeholder);
    }

    @FunctionalInterface
    public interface SupplyDropCreator {
        void create(int x, int z);
    }
}
