/*
 * Client entry point and static hub for a waypoint mod. It tracks the joined world id, the
 * player's real dimension and an "active" dimension whose waypoint set is loaded into one shared
 * WaypointManager, and it hands services Context callbacks that read these statics live.
 * Initialization runs once and registers commands, render callbacks, keybinds and chat hooks;
 * tickClient then drives the per-tick work. World join, disconnect, server transfer and dimension
 * switches each save the loaded set, flush pending writes and load the set for the new world and
 * dimension. Server policy gates most entry points, and folded and navigation menu state is keyed
 * by world plus active dimension.
 */
package com.rennotec;

import com.mojang.brigadier.CommandDispatcher;
import com.rennotec.client.ClientCommandRegistrar;
import com.rennotec.client.ConfigStorage;
import com.rennotec.client.DeathWaypointRuntime;
import com.rennotec.client.ExtraFeatures;
import com.rennotec.client.FullBackupRestore;
import com.rennotec.client.HopliteWaypointRuntime;
import com.rennotec.client.KeyInputService;
import com.rennotec.client.LanWorldSession;
import com.rennotec.client.LiveBackupRestore;
import com.rennotec.client.ModConfig;
import com.rennotec.client.ModKeybindings;
import com.rennotec.client.ModPaths;
import com.rennotec.client.PresetQuickWaypointService;
import com.rennotec.client.ServerFeaturePolicy;
import com.rennotec.client.ServerPolicyEnforcement;
import com.rennotec.client.ServerTransferService;
import com.rennotec.client.StartupStateService;
import com.rennotec.client.SystemFolderService;
import com.rennotec.client.ToggleSneakService;
import com.rennotec.client.WaylandCursorRecoveryService;
import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointColorService;
import com.rennotec.client.WaypointDefaultsService;
import com.rennotec.client.WaypointKeybindHandler;
import com.rennotec.client.WaypointManager;
import com.rennotec.client.WaypointMenuContextService;
import com.rennotec.client.WaypointMenuNavigation;
import com.rennotec.client.WaypointRenderProjectionService;
import com.rennotec.client.WaypointStorage;
import com.rennotec.client.WaypointTargetingService;
import com.rennotec.client.WaypointTemplateService;
import com.rennotec.client.WaypointTemplates;
import com.rennotec.client.WaypointWorldRenderer;
import com.rennotec.client.WorldBlockIconService;
import com.rennotec.client.WorldContextResolver;
import com.rennotec.client.compat.ClientMessageCompat;
import com.rennotec.client.compat.ClientScreenCompat;
import com.rennotec.client.label.preset.LabelPresetStore;
import com.rennotec.client.screen.WaypointListScreen;
import com.rennotec.client.sharing.PartySyncService;
import com.rennotec.client.sharing.WaypointSharingService;
import com.rennotec.client.util.ClientDimensionUtils;
import com.rennotec.client.util.KeyMappingUtils;
import com.rennotec.fabric.WaypointsFabricClientEvents;
import com.rennotec.protocol.WaypointsFeature;
import com.rennotec.protocol.WaypointsPolicyPayload;
import com.rennotec.render.WaypointOverlayLabelRenderer;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All state is static; an instance exists only because the loader needs a ClientModInitializer,
 * and initClient creates a second one just to run initializeClient.
 */
public class WaypointsClient implements ClientModInitializer {
    /**
     * Used for error and transfer logs here, and handed to the keybind and quick-waypoint services
     * through their contexts.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("rennoTec");
    /**
     * Default icon passed to the quick-waypoint, Hoplite and template services for waypoints they
     * create.
     */
    private static final String DEFAULT_ICON_ID = "minecraft:grass_block";

    /**
     * Reads the config through getConfig, so drawing the indicator can trigger the first config
     * load.
     */
    public static void renderToggleSneakIndicator(net.minecraft.client.gui.GuiGraphics graphics) {
        ToggleSneakService.renderIndicator(graphics, getConfig());
    }

    /**
     * Starts as "default" until a world is joined. Every load and save pairs this id with a
     * dimension id, and the guards in saveWaypoints, switchActiveDimension and
     * reloadActiveDimensionWaypoints return early when it is null.
     */
    private static String currentWorldId = "default";
    /**
     * The player's real dimension. It is updated by tickWorldContext when the resolved id changes,
     * and also on join, on server transfer, on menu open and when the menu override ends.
     */
    private static String currentDimensionId = "minecraft:overworld";
    /**
     * The dimension whose waypoints are currently active for rendering/interaction.
     * This may differ from {@link #currentDimensionId} while the menu is used to view
     * another dimension than the one the player is in.
     */
    private static String activeDimensionId = "minecraft:overworld";

    /**
     * True while the menu is showing another dimension's set. While it is set, tickWorldContext
     * records the player's dimension changes without switching the loaded set, and skips the
     * remembered-icon refresh. It is cleared when the menu closes or no screen is open.
     */
    private static boolean menuDimensionOverrideActive = false;
    /**
     * Null until getConfig or loadStartupState fills it. applyConfig, resetConfigToDefaults and
     * reloadBackupState replace the whole object, and the renderer reads this field through a
     * supplier.
     */
    private static ModConfig config;
    private static final ModKeybindings keybindings = new ModKeybindings();

    /**
     * The one manager holding the active world and dimension. Loads call replaceAll on it instead
     * of assigning a new manager, so the reference the renderer got at registration and the
     * service contexts keep seeing current data.
     */
    public static final WaypointManager waypointManager = new WaypointManager();
    /**
     * Returned for rendering while the server disallows the mod. Nothing in this class adds
     * waypoints to it.
     */
    private static final WaypointManager POLICY_HIDDEN_MANAGER = new WaypointManager();

    /**
     * Each callback resolves at call time, so the handler always sees the current config object
     * and the navigation state for the current world and active dimension.
     */
    private static final WaypointKeybindHandler keybindHandler = new WaypointKeybindHandler(new WaypointKeybindHandler.Context() {
        @Override public ModKeybindings keybindings() { return keybindings; }
        @Override public ModConfig config() { return getConfig(); }
        @Override public WaypointManager waypointManager() { return waypointManager; }
        @Override public WaypointMenuNavigation.State navigation() { return getWaypointMenuNavigationForCurrentContext(); }
        @Override public void saveConfig() { WaypointsClient.saveConfig(); }
        @Override public void saveWaypoints() { WaypointsClient.saveWaypoints(); }
        @Override public void notifyNavigationChanged() { notifyWaypointMenuNavigationChangedIfOpen(); }
        @Override public Logger logger() { return LOGGER; }
    });

    /**
     * Quick waypoints from preset keys are scoped by the current folded-context key and the menu
     * navigation scope, and take a type-based color when no other color applies.
     */
    private static final PresetQuickWaypointService presetQuickWaypointService = new PresetQuickWaypointService(new PresetQuickWaypointService.Context() {
        @Override public WaypointManager waypointManager() { return waypointManager; }
        @Override public ModConfig config() { return getConfig(); }
        @Override public ModKeybindings keybindings() { return keybindings; }
        @Override public String foldedContextKey() { return foldedContextKeyForCurrent(); }
        @Override public String defaultIconId() { return DEFAULT_ICON_ID; }
        @Override public boolean allowsWaypoint(String waypointId) { return allowsWaypointInWaypointMenuNavigationScope(waypointId); }
        @Override public int fallbackColor(Waypoint.Type type) { return pickNewWaypointColor(type); }
        @Override public void saveWaypoints() { WaypointsClient.saveWaypoints(); }
        @Override public void notifyNavigationChanged() { notifyWaypointMenuNavigationChangedIfOpen(); }
        @Override public Logger logger() { return LOGGER; }
    });

    /**
     * Holds the waypoints copied from a dimension viewed in the menu so they can be drawn in the
     * player's real dimension after the menu closes.
     */
    private static final WaypointRenderProjectionService renderProjectionService = new WaypointRenderProjectionService();

    /**
     * Keeps per-world detection state. It is reset on join and on disconnect, and polled each tick
     * by tickServerTransferDetection.
     */
    private static final ServerTransferService serverTransferService = new ServerTransferService();

    /**
     * activeManager and activeDimensionId describe the loaded set, which differs from the player's
     * dimension while the menu override is active. The deaths-folder sync reports whether it
     * changed the manager.
     */
    private static final DeathWaypointRuntime deathWaypointRuntime = new DeathWaypointRuntime(new DeathWaypointRuntime.Context() {
        @Override public WaypointManager activeManager() { return waypointManager; }
        @Override public ModConfig config() { return getConfig(); }
        @Override public String currentWorldId() { return currentWorldId; }
        @Override public String activeDimensionId() { return activeDimensionId; }
        @Override public String resolveDimensionId(Minecraft client) { return WaypointsClient.resolveDimensionId(client); }
        @Override public String canonicalizeDimensionId(String raw) { return WaypointsClient.canonicalizeDimensionId(raw); }
        @Override public boolean syncDeathsFolder(WaypointManager manager, boolean enabled) { return syncDeathsFolderInManager(manager, enabled); }
        @Override public void saveWaypoints() { WaypointsClient.saveWaypoints(); }
        @Override public void saveConfig() { WaypointsClient.saveConfig(); }
    });
    /**
     * Supply-drop, auto-pick and Hoplite folder logic. Its death check lets it recognise death
     * waypoints through the same test this class uses.
     */
    private static final HopliteWaypointRuntime hopliteWaypointRuntime = new HopliteWaypointRuntime(new HopliteWaypointRuntime.Context() {
        @Override public WaypointManager waypointManager() { return waypointManager; }
        @Override public ModConfig config() { return getConfig(); }
        @Override public String currentWorldId() { return currentWorldId; }
        @Override public String defaultIconId() { return DEFAULT_ICON_ID; }
        @Override public boolean isDeathWaypoint(Waypoint waypoint) { return isDeathWaypointLike(waypoint); }
        @Override public void saveWaypoints() { WaypointsClient.saveWaypoints(); }
    });
    /**
     * Set before initializeClient runs, so a failure partway through is not retried by a later
     * initClient call.
     */
    private static boolean initialized;

	    public static boolean isSystemDeathsFolder(Waypoint waypoint) {
	        return SystemFolderService.isDeathsFolder(waypoint);
	    }

    /**
     * Returns whether the folder sync changed the manager. Callers OR this with other change flags
     * and save only when something changed.
     */
    private static boolean syncDeathsFolderInManager(WaypointManager mgr, boolean enabled) {
        return SystemFolderService.syncDeathsFolder(mgr, enabled, WaypointsClient::isDeathWaypointLike);
    }

    private static void log(String location, String message, Object data) {
    }

    /**
     * Only queues the regrab; WaylandCursorRecoveryService.tick runs it during allowed ticks.
     */
    public static void scheduleWaylandCursorRegrab(Minecraft client) {
        WaylandCursorRecoveryService.schedule(client);
    }

    /**
     * Color choice depends on the config and the waypoint type. It also serves as the fallback
     * color for preset quick waypoints.
     */
    public static int pickNewWaypointColor(Waypoint.Type type) {
        return WaypointColorService.pickNewWaypointColor(getConfig(), type);
    }

    public static net.minecraft.client.KeyMapping getCreateWaypointKey() { return keybindings.createWaypoint(); }

    public static net.minecraft.client.KeyMapping getPresetCreateWaypointKey(String presetId) { return keybindings.presetCreateKey(presetId); }

    /**
     * Exposes the preset id to key mapping pairs, for example to list the preset create keys.
     */
    public static java.util.Collection<java.util.Map.Entry<String, net.minecraft.client.KeyMapping>> getPresetCreateWaypointKeys() {
        return keybindings.presetCreateKeys();
    }

    public static java.util.Collection<net.minecraft.client.KeyMapping> getAllKeyMappings() {
        return keybindings.allMappings();
    }

    /**
     * Sync the Controls menu preset keybinds into Minecraft's KeyMapping system.
     */
    public static void syncPresetCreateKeybindings() {
        keybindings.syncPresetCreateKeybindings();
    }

    public static net.minecraft.client.KeyMapping getOpenWaypointMenuKey() { return keybindings.openWaypointMenu(); }

    public static net.minecraft.client.KeyMapping getOpenWaypointSettingsKey() { return keybindings.openWaypointSettings(); }

    public static net.minecraft.client.KeyMapping getToggleSneakKey() { return keybindings.toggleSneak(); }

    public static boolean isToggleSneakEnabled() {
        return ToggleSneakService.isEnabled();
    }

    /**
     * Mod-wide switch; most public entry points below return early or return neutral values when
     * it is false.
     */
    public static boolean isAllowedByServer() {
        return ServerFeaturePolicy.allowsMod();
    }

    public static void addServerPolicyListener(Runnable listener) {
        ServerFeaturePolicy.addListener(listener);
    }

    /**
     * Enforcement runs only when apply returns true. Otherwise the payload is recorded by
     * ServerFeaturePolicy without closing screens or touching sneak here.
     */
    public static void acceptServerPolicy(WaypointsPolicyPayload payload) {
        if (ServerFeaturePolicy.apply(payload)) enforceServerPolicy(Minecraft.getInstance());
    }

    /**
     * This and the next sneak queries read options from the lazily loaded config.
     */
    public static boolean shouldToggleSneakStaySneakedInContainers() {
        return ToggleSneakService.staySneakedInContainersEnabled(getConfig());
    }

    public static boolean areBetterSneakInteractionsEnabled() {
        return ToggleSneakService.betterInteractionsEnabled(getConfig());
    }

    public static boolean isToggleSneakInteractionSuppressed() {
        return ToggleSneakService.interactionSuppressed();
    }

    /**
     * Needs both the live client and the config, unlike the suppression flag, which only the
     * service holds.
     */
    public static boolean isToggleSneakVanillaSneakInteractionOverrideActive() {
        return ToggleSneakService.vanillaSneakInteractionOverrideActive(Minecraft.getInstance(), getConfig());
    }

    /**
     * Suppression is pushed and popped through ToggleSneakService; interactionSuppressed reports
     * its current state.
     */
    public static void pushToggleSneakInteractionSuppression() {
        ToggleSneakService.pushInteractionSuppression();
    }

    public static void popToggleSneakInteractionSuppression() {
        ToggleSneakService.popInteractionSuppression();
    }

    public static net.minecraft.client.KeyMapping getHideWaypointsKey() { return keybindings.hideWaypoints(); }

    public static net.minecraft.client.KeyMapping getClearUnlockedKey() { return keybindings.clearUnlocked(); }

    public static net.minecraft.client.KeyMapping getSignGuiPopupToggleKey() { return keybindings.signGuiPopupToggle(); }

    public static net.minecraft.network.chat.Component getKeybindDisplayLabel(net.minecraft.client.KeyMapping mapping) {
        return KeyInputService.displayLabel(mapping);
    }

    public static com.mojang.blaze3d.platform.InputConstants.Key resolveInputKey(net.minecraft.client.input.KeyEvent event) {
        return KeyInputService.resolve(event);
    }

    /**
     * Passes the preset mappings that conflict with this one, so the service can handle clashes
     * between preset create keys.
     */
    public static void rebindKeyMapping(net.minecraft.client.KeyMapping mapping, com.mojang.blaze3d.platform.InputConstants.Key key) {
        KeyInputService.rebind(mapping, key, keybindings.presetConflictMappings(mapping));
    }

    /**
     * Hidden means the threshold is zero or higher: a threshold of 0 counts as hidden, and -1
     * shows everything.
     */
    public static boolean areWaypointsHidden() {
        return currentHideWaypointThreshold() >= 0;
    }

    /**
     * Visibility threshold of the hide-waypoints cycle; a negative value means nothing is hidden.
     */
    public static int currentHideWaypointThreshold() {
        return keybindHandler.currentHideThreshold();
    }

    /**
     * A null config is ignored. prepareReplacement gets the old config, the new one and the
     * toggle-sneak key, and the hide cycle is reset before the result is saved.
     */
    public static void applyConfig(ModConfig cfg) {
        if (cfg == null) return;
        config = ExtraFeatures.prepareReplacement(config, cfg, keybindings.toggleSneak());
        keybindHandler.resetHideCycle();
        saveConfig();
    }

    /**
     * synchronized together with the flag makes the second and later calls return at once,
     * whichever path calls first.
     */
    public static synchronized void initClient() {
        if (initialized) {
            return;
        }
        initialized = true;
        new WaypointsClient().initializeClient();
    }

    @Override
    public void onInitializeClient() {
        // The Fabric event registration sits outside initClient's guard, so it runs on every call
        // of this method.
        initClient();
        WaypointsFabricClientEvents.register();
    }

    /**
     * Startup state loads first, so config and backups are in place before commands, renderers,
     * keys and chat hooks are registered.
     */
    private void initializeClient() {
        log("WaypointsClient.onInitializeClient", "Client initialization started", null);
        loadStartupState();
        registerClientCommandManager();
        registerRenderCallbacks();
        registerKeybinds();
        registerChatHandlers();
    }

    /**
     * The backup step must run before StartupStateService.load, which reads the config from disk.
     */
    private static void loadStartupState() {
        FullBackupRestore.beforeLoad();
        config = StartupStateService.load(config);
    }

    /**
     * Both command paths pass the same two callbacks: open the create screen from coordinates, and
     * create the auto-pick test waypoint.
     */
    private static void registerClientCommandManager() {
        ClientCommandRegistrar.register(
            WaypointsClient::openWaypointMenuCreateFromChatCoords,
            hopliteWaypointRuntime::createAutoPickTestWaypoint
        );
    }

    /**
     * Same callbacks as registerClientCommandManager, but registered on a caller-supplied
     * brigadier dispatcher.
     */
    public static void registerNativeCommands(CommandDispatcher<?> dispatcher) {
        ClientCommandRegistrar.registerCommands(
            dispatcher,
            WaypointsClient::openWaypointMenuCreateFromChatCoords,
            hopliteWaypointRuntime::createAutoPickTestWaypoint
        );
    }

    /**
     * The supplier reads the field directly, skipping getConfig's lazy load. The outline hook's
     * boolean decides whether the vanilla block outline is drawn.
     */
    private static void registerRenderCallbacks() {
        WaypointWorldRenderer.register(waypointManager, () -> config);
        LevelRenderEvents.COLLECT_SUBMITS.register(WaypointWorldRenderer::renderAfterEntities);
        LevelRenderEvents.BEFORE_BLOCK_OUTLINE.register((context, outlineRenderState) ->
            WaypointWorldRenderer.shouldRenderVanillaBlockOutline());
    }

    /**
     * Registration receives the vanilla sneak key order, so the mod's keys can be placed relative
     * to it.
     */
    private static void registerKeybinds() {
        keybindings.register(KeyMappingUtils.vanillaSneakOrder());
    }

    /**
     * While the server disallows the mod, only policy enforcement and the draining of the mod's
     * keys run, every tick; all other work is skipped. The world context and server transfer
     * checks run before sharing, death and key handling, so those see the current world and
     * dimension.
     */
    public static void tickClient(Minecraft client) {
        if (!ServerFeaturePolicy.allowsMod()) {
            enforceServerPolicy(client);
            keybindHandler.tickBlockedByServer(client);
            return;
        }

        // Diagnostics, party integration and cursor recovery run before the world-context checks.
        com.rennotec.client.diagnostics.HopliteCapture.tick(client);
        com.rennotec.client.hoplite.HoplitePartyIntegration.tick(client);
        WaylandCursorRecoveryService.tick(client);
        tickWorldContext(client);
        tickServerTransferDetection(client);
        LanWorldSession.tick(client);

        WaypointSharingService.get().tick(client);

        // Supply drops and auto-pick bracket death cleanup, and each one checks the policy again
        // before running.
        if (ServerFeaturePolicy.allowsMod()) hopliteWaypointRuntime.tickSupplyDrops(client);
        tickDeathWaypoints(client);
        if (ServerFeaturePolicy.allowsMod()) hopliteWaypointRuntime.tickAutoPick(client);
        // Death creation runs after cleanup, so a new death waypoint is not handled by this tick's
        // cleanup pass.
        maybeCreateDeathWaypointOnDeath(client);

        // ExtraFeatures gets the raw config field plus the toggle-sneak and sign-popup keys.
        ExtraFeatures.tick(client, config, keybindings.toggleSneak(), keybindings.signGuiPopupToggle());
        // Preset create keys run before the menu key, and the general keybind handler runs last.
        handlePresetCreateWaypointKeys(client);
        handleOpenWaypointMenuKey(client);
        keybindHandler.tick(client);
    }

    private static void handlePresetCreateWaypointKeys(Minecraft client) {
        presetQuickWaypointService.tick(client);
    }

    /**
     * Example: the player enters the nether. dimNow "minecraft:the_nether" differs from the stored
     * id, so the projection is dropped, the stored id is updated and, with no menu override, the
     * active set is saved and the nether set loaded. A null dimNow leaves everything unchanged.
     */
    private static void tickWorldContext(Minecraft client) {
        String dimNow = resolveDimensionId(client);
        if (dimNow != null && !dimNow.equals(currentDimensionId)) {
            clearProjectedRenderWaypoints();
            currentDimensionId = dimNow;

            // If the menu isn't being used to view another dimension, follow the player's actual dimension.
            if (!menuDimensionOverrideActive) {
                switchActiveDimension(currentDimensionId);
            }
        }

        // Clear menu override once the menu is closed.
        if (menuDimensionOverrideActive && client != null && ClientScreenCompat.screen(client) == null) {
            clearWaypointMenuDimensionOverride(client);
        }

        // The remembered default block icons refresh only when the loaded set is the player's own
        // dimension, and a save follows only if something changed.
        if (!menuDimensionOverrideActive && refreshRememberedDefaultBlockIcons()) {
            saveWaypoints();
        }
    }

    /**
     * The loop drains every queued click. While the policy disallows the mod, each click is
     * consumed without effect. Each click without a player and level posts one chat hint, and an
     * exception from opening the screen is logged so the tick continues.
     */
    private static void handleOpenWaypointMenuKey(Minecraft client) {
        while (keybindings.openWaypointMenu().consumeClick()) {
            if (!ServerFeaturePolicy.allowsMod()) continue;
            if (client.player != null && client.level != null) {
                try {
                    openWaypointMenuFromKeybind(client);
                } catch (Exception e) {
                    LOGGER.error("Exception opening screen", e);
                }
            } else {
                showJoinWorldFirst(client);
            }
        }
    }

    /**
     * The stored dimension is refreshed from the client first, so the checks below compare against
     * where the player really is.
     */
    private static void openWaypointMenuFromKeybind(Minecraft client) {
        currentDimensionId = resolveDimensionId(client);

        // If projected waypoints from another dimension are active for this world,
        // reopen the menu on their source dimension instead of the current dimension.
        if (projectedRenderWaypointsValidForCurrentWorld()) {
            // The override is set before switching, so tickWorldContext does not pull the loaded
            // set back to the player's dimension while the menu is open.
            menuDimensionOverrideActive = true;
            switchActiveDimension(renderProjectionService.sourceDimensionId());
        } else {
            clearProjectedRenderWaypoints();
            menuDimensionOverrideActive = false;
            switchActiveDimension(currentDimensionId);
        }
        // Sorting runs against the player's block position, or null without a player, and any
        // failure is ignored so the menu still opens.
        try {
            waypointManager.applyWaypointMenuSortNow(client.player != null ? client.player.blockPosition() : null);
        } catch (Throwable ignored) {}
        // Screen choice: a waypoint at the targeted position opens focused on that waypoint. A
        // targeted position without one opens with that position. Otherwise the plain list opens.
        WaypointTargetingService.InteractionPosition interaction = resolveInteractionPos(client);
        BlockPos pos = interaction.pos();
        Waypoint target = pos != null ? waypointManager.getWaypointAt(pos) : null;
        WaypointListScreen screen;
        if (target != null) {
            screen = new WaypointListScreen(target.getId());
        } else if (interaction.targeted() && pos != null) {
            screen = new WaypointListScreen(null, pos);
        } else {
            screen = new WaypointListScreen(null);
        }
        client.setScreenAndShow(screen);
    }

    /**
     * The hint is sent only when the HUD chat exists.
     */
    private static void showJoinWorldFirst(Minecraft client) {
        if (client.gui != null && client.gui.hud.getChat() != null) {
            ClientMessageCompat.chat(client, Component.literal("rennoTec: Join a world first."));
        }
    }

    /**
     * Chat integration reads the config lazily, opens the create screen from chat coordinates and
     * may create supply-drop waypoints.
     */
    private static void registerChatHandlers() {
        com.rennotec.client.ChatWaypointIntegration.register(
            WaypointsClient::getConfig,
            WaypointsClient::openWaypointMenuCreateFromChatCoords,
            hopliteWaypointRuntime::maybeCreateSupplyDrop
        );
    }

    /**
     * Saves only when a storage location is active, but always flushes queued async saves before
     * shutdown.
     */
    public static void stopClient() {
        if (WaypointStorage.getActiveLocation() != null) {
            saveWaypoints();
        }
        WaypointStorage.flushPendingSaves();
    }

    /**
     * Order matters here. Pending saves from the previous world are flushed before the location
     * changes, ids and location are set before loading, folded state is applied before replaceAll,
     * and navigation is sanitized against the new contents.
     */
    public static void handleWorldJoin(Minecraft client) {
        ServerFeaturePolicy.reset();
        WaypointStorage.flushPendingSaves();
        LanWorldSession.begin(client);
        String resolvedWorldId = WorldContextResolver.worldId(client);

        // Server transfer detection state needs to reset per world.
        serverTransferService.onWorldJoin(client);

        currentWorldId = resolvedWorldId;
        currentDimensionId = resolveDimensionId(client);
        activeDimensionId = currentDimensionId;
        WaypointStorage.setActiveLocation(WorldContextResolver.worldLocation(client, resolvedWorldId));
        // Label presets are loaded before waypoints, which can refer to them.
        LabelPresetStore.ensureLoaded();
        menuDimensionOverrideActive = false;
        clearProjectedRenderWaypoints();
        resetDeathTracking();
        presetQuickWaypointService.clearQuickWaypointSessionCaches();

        WaypointStorage.LoadResult loaded = WaypointStorage.loadByDimensionId(currentWorldId, currentDimensionId);
        applyFoldedStateFromLoad(currentWorldId, currentDimensionId, loaded);
        waypointManager.replaceAll(loaded.waypoints(), loaded.clumpsById(), loaded.groupsById(), loaded.foldersById());
        sanitizeWaypointMenuNavigationForCurrentContext();

        // The return value is dropped here because the unconditional save below persists any
        // stamped overrides.
        migrateLegacyRenderThroughWallsDefaults();

        // Ensure built-in system folders exist and contain their members.
		com.rennotec.client.ModConfig cfg = getConfig();
		// Deaths-folder membership follows the deathWaypoints option, while the Hoplite folder
		// sync is always called with enabled set to true.
		boolean folderChanged = syncDeathsFolderInManager(waypointManager, cfg != null && cfg.deathWaypoints);
        folderChanged |= syncHopliteFolderInManager(waypointManager, true);
		if (folderChanged) {
            saveWaypoints();
		}

        // Save immediately on join.
        saveWaypoints();

        // Sharing is told about the join only after the new set is loaded and saved.
        WaypointSharingService.get().onWorldJoin(client);
    }

    /**
     * Saving and flushing happen while the active location is still set. Session state is then
     * cleared, and the policy reset comes last.
     */
    public static void handleWorldDisconnect() {
        saveWaypoints();
        WaypointStorage.flushPendingSaves();
        WaypointSharingService.get().onWorldDisconnect();
        serverTransferService.onWorldDisconnect();
        resetDeathTracking();
        presetQuickWaypointService.clearQuickWaypointSessionCaches();
        clearProjectedRenderWaypoints();
        WaypointStorage.clearActiveLocation();
        LanWorldSession.clear();
        ServerFeaturePolicy.reset();
    }

    private static void resetDeathTracking() {
        deathWaypointRuntime.reset();
    }

    private static void tickDeathWaypoints(Minecraft client) {
        deathWaypointRuntime.tickCleanup(client);
    }

    private static boolean isDeathWaypointLike(Waypoint wp) {
        return com.rennotec.client.DeathWaypointService.isDeathWaypointLike(wp);
    }

    public static void enforceDeathWaypointLimitNow() {
        deathWaypointRuntime.enforceLimitNow();
    }

    public static void syncDeathWaypointsHiddenStateAfterToggle(boolean enabled) {
        deathWaypointRuntime.syncHiddenStateAfterToggle(enabled);
    }

    /**
     * Gated separately from tickClient's early return, matching the other Hoplite steps that check
     * the policy again.
     */
    private static void maybeCreateDeathWaypointOnDeath(Minecraft client) {
        if (ServerFeaturePolicy.allowsMod()) deathWaypointRuntime.maybeCreateOnDeath(client);
    }

	    public static boolean isSystemHopliteFolder(Waypoint waypoint) {
	        return SystemFolderService.isHopliteFolder(waypoint);
	    }

    /**
     * Returns whether the Hoplite folder sync changed the manager; callers in this class always
     * pass true.
     */
    private static boolean syncHopliteFolderInManager(WaypointManager mgr, boolean enabled) {
        return hopliteWaypointRuntime.syncFolder(mgr, enabled);
    }

    public static void syncHopliteFolderStateNow() {
        hopliteWaypointRuntime.syncFolderStateNow();
    }

    /**
     * A null, blank or unchanged id means no transfer, and the loaded set is kept.
     */
    private static void tickServerTransferDetection(Minecraft client) {
        String transferWorldId = serverTransferService.detectTransferredWorldId(client, currentWorldId);
        if (transferWorldId == null || transferWorldId.isBlank() || transferWorldId.equals(currentWorldId)) return;
        switchServerBackendWorld(client, transferWorldId);
    }

    /**
     * The party-sync begin and finish calls bracket the whole swap. The old set is saved and
     * flushed under the old ids before the ids, the location and the manager change.
     */
    private static void switchServerBackendWorld(Minecraft client, String nextWorldId) {
        if (client == null || nextWorldId == null || nextWorldId.isBlank()) return;
        PartySyncService.get().beginDimensionChange();

        saveWaypoints();
        WaypointStorage.flushPendingSaves();

        currentWorldId = nextWorldId;
        currentDimensionId = resolveDimensionId(client);
        activeDimensionId = currentDimensionId;
        menuDimensionOverrideActive = false;
        clearProjectedRenderWaypoints();
        // A return to the join server gets its own location back. Any other new location is of the
        // SERVER kind, keyed by the sanitized world id so the id is usable as a file name.
        WaypointStorage.setActiveLocation(nextWorldId.equals(WorldContextResolver.worldId(client))
                ? WorldContextResolver.worldLocation(client, nextWorldId)
                : new WaypointStorage.WorldLocation(ModPaths.WorldKind.SERVER, ModPaths.sanitizeForFilename(nextWorldId)));

        WaypointStorage.LoadResult loaded = WaypointStorage.loadByDimensionId(currentWorldId, currentDimensionId);
        applyFoldedStateFromLoad(currentWorldId, currentDimensionId, loaded);
        waypointManager.replaceAll(loaded.waypoints(), loaded.clumpsById(), loaded.groupsById(), loaded.foldersById());
        PartySyncService.get().finishDimensionChange();
        sanitizeWaypointMenuNavigationForCurrentContext();

        // Pending icon imports and system folders are resolved against the newly loaded set, and
        // one save covers both.
        boolean resolvedPendingBlockIcons = resolvePendingBlockIconImports();
        com.rennotec.client.ModConfig cfg = getConfig();
		boolean syncedSystemFolders = syncDeathsFolderInManager(waypointManager, cfg != null && cfg.deathWaypoints);
        syncedSystemFolders |= syncHopliteFolderInManager(waypointManager, true);
		if (resolvedPendingBlockIcons || syncedSystemFolders) {
            saveWaypoints();
		}

        toast("Detected server transfer; switched waypoint set.");
        LOGGER.info("Detected server transfer; switched waypoint world id to {}", currentWorldId);
    }

    /**
     * Nothing is saved without a world id. Sharing is notified and navigation sanitized before the
     * snapshot, and the file is keyed by the canonical active dimension, not the player's.
     */
    public static void saveWaypoints() {
        if (currentWorldId == null) return;
        WaypointSharingService.get().onLocalWaypointsChanged();
        sanitizeWaypointMenuNavigationForCurrentContext();
        String dimId = canonicalizeDimensionId(activeDimensionId);
        // Ids owned by party sync are left out of the waypoints, folded ids and navigation stack.
        // Example: transient {"p1"} with folded groups {"g1","p1"} saves {"g1"}.
        Set<String> transientIds = PartySyncService.get().transientWaypointIds();
        com.rennotec.client.TransientWaypointFilter.Snapshot persistent = com.rennotec.client.TransientWaypointFilter.filter(
            waypointManager.getInternal(),
            waypointManager.getClumpsByIdInternal(),
            waypointManager.getGroupsByIdInternal(),
            waypointManager.getFoldersByIdInternal(),
            transientIds
        );
        // The write is queued; WaypointStorage.flushPendingSaves forces queued writes out, which
        // is why switches and disconnects call it right after saving.
        WaypointStorage.saveByDimensionIdAsync(
            currentWorldId,
            dimId,
            persistent.waypoints(),
            persistent.clumps(),
            persistent.groups(),
            persistent.folders(),
            getFoldedGroupIdsForCurrentContext().stream()
                .filter(id -> !transientIds.contains(id))
                .collect(java.util.stream.Collectors.toSet()),
            getFoldedFolderIdsForCurrentContext().stream()
                .filter(id -> !transientIds.contains(id))
                .collect(java.util.stream.Collectors.toSet()),
            getWaypointMenuNavigationForCurrentContext().stack().stream()
                .filter(entry -> !transientIds.contains(entry.id()))
                .toList()
        );
    }

    /**
     * Rebuilds the active waypoint manager for the current world/dimension from disk.
     */
    public static void reloadActiveDimensionWaypoints() {
        // Unlike switchActiveDimension, this does not save first: unsaved in-memory changes are
        // replaced by what is on disk once pending writes are flushed.
        if (currentWorldId == null) return;

        PartySyncService.get().beginDimensionChange();
        WaypointStorage.flushPendingSaves();
        // Loads the active dimension, so a dimension being viewed in the menu stays the loaded
        // one.
        WaypointStorage.LoadResult loaded = WaypointStorage.loadByDimensionId(currentWorldId, activeDimensionId);
        applyFoldedStateFromLoad(currentWorldId, activeDimensionId, loaded);
        waypointManager.replaceAll(loaded.waypoints(), loaded.clumpsById(), loaded.groupsById(), loaded.foldersById());
        PartySyncService.get().finishDimensionChange();
        sanitizeWaypointMenuNavigationForCurrentContext();
        boolean resolvedPendingBlockIcons = resolvePendingBlockIconImports();
        com.rennotec.client.ModConfig cfg = getConfig();
        boolean syncedSystemFolders = syncDeathsFolderInManager(waypointManager, cfg != null && cfg.deathWaypoints);
        syncedSystemFolders |= syncHopliteFolderInManager(waypointManager, true);
        if (resolvedPendingBlockIcons || syncedSystemFolders) {
            saveWaypoints();
        }
    }

    /**
     * Blank messages are ignored. The text goes to the HUD action bar, to chat with a "rennoTec: "
     * prefix when chat exists, and to ClientMessageCompat.overlay when a player exists.
     */
    public static void toast(String message) {
        if (message == null || message.isBlank()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) return;

        net.minecraft.network.chat.Component styled = Component.literal(message)
            .withStyle(ChatFormatting.GRAY)
            .withStyle(ChatFormatting.ITALIC);

        if (mc.gui != null) {
            mc.gui.hud.setOverlayMessage(styled, false);
            if (mc.gui.hud.getChat() != null) {
                ClientMessageCompat.chat(mc, Component.literal("rennoTec: ").append(styled));
            }
        }

        if (mc.player != null) {
            ClientMessageCompat.overlay(mc, styled);
        }
    }

    /**
     * Returns null without a player; otherwise the template name comes from the group, since no
     * name is given.
     */
    public static String createTemplateFromGroup(Waypoint group) {
        return createTemplateFromGroup(group, null);
    }

    /**
     * The template is anchored at the player's standing waypoint position and facing, so it can
     * later be applied relative to the same kind of anchor.
     */
    public static String createTemplateFromGroup(Waypoint group, String desiredNameRaw) {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.player == null) return null;
        return new WaypointTemplateService(waypointManager, DEFAULT_ICON_ID)
            .capture(group, desiredNameRaw, standingWaypointPos(client.player), WaypointTemplates.Facing.fromPlayer(client));
    }

    /**
     * Returns false without a player. The set is saved only when the template was applied.
     */
    public static boolean applyTemplate(WaypointTemplates.Template template) {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.player == null) return false;
        boolean applied = new WaypointTemplateService(waypointManager, DEFAULT_ICON_ID)
            .apply(template, standingWaypointPos(client.player), WaypointTemplates.Facing.fromPlayer(client));
        if (applied) saveWaypoints();
        return applied;
    }

    /**
     * The dimension id of the player's current dimension (real, not necessarily the active render set).
     */
    public static String getCurrentDimensionId() {
        return currentDimensionId;
    }

    public static String getCurrentWorldId() {
        return currentWorldId;
    }

    /**
     * The dimension id whose waypoints are currently active for rendering/interaction.
     */
    public static String getActiveDimensionId() {
        return activeDimensionId;
    }

    /**
     * While disallowed, the separate unfilled manager is returned, so renderers draw nothing from
     * the real set. Otherwise the projection service chooses between the real set and a projected
     * one.
     */
    public static WaypointManager getRenderWaypointManager() {
        if (!ServerFeaturePolicy.allowsMod()) return POLICY_HIDDEN_MANAGER;
        return renderProjectionService.renderManager(waypointManager, currentWorldId, currentDimensionId, WaypointsClient::canonicalizeDimensionId);
    }

    /**
     * True when a stored projection exists for this world and the player's current dimension.
     */
    private static boolean projectedRenderWaypointsValidForCurrentWorld() {
        return renderProjectionService.valid(currentWorldId, currentDimensionId, WaypointsClient::canonicalizeDimensionId);
    }

    public static void clearProjectedRenderWaypoints() {
        renderProjectionService.clear();
    }

    /**
     * Built from the still-loaded viewed set, so it has to be called before the active set
     * switches away.
     */
    private static WaypointManager createProjectedRenderWaypoints(String sourceDimensionId, String targetDimensionId) {
        return renderProjectionService.create(waypointManager, sourceDimensionId, targetDimensionId, WaypointsClient::canonicalizeDimensionId);
    }

    private static void activateProjectedRenderWaypoints(String sourceDimensionId, String targetDimensionId, WaypointManager projected) {
        renderProjectionService.activate(currentWorldId, sourceDimensionId, targetDimensionId, projected, WaypointsClient::canonicalizeDimensionId);
    }

    /**
     * The projection service chooses the key for rendering, and falls back to the current
     * context's key.
     */
    private static String foldedContextKeyForRendering() {
        return renderProjectionService.foldedContextKeyForRendering(currentWorldId, currentDimensionId, WaypointsClient::canonicalizeDimensionId, WaypointsClient::foldedContextKey, foldedContextKeyForCurrent());
    }

    public static WaypointMenuNavigation.State getRenderWaypointMenuNavigation() {
        return WaypointMenuContextService.navigation(foldedContextKeyForRendering());
    }

    public static boolean isRenderWaypointMenuItemFocusActive() {
        return WaypointMenuContextService.itemFocusActive(foldedContextKeyForRendering());
    }

    /**
     * A null manager falls back to the current render manager before the scope check.
     */
    public static boolean allowsWaypointInRenderNavigationScope(WaypointManager manager, String waypointId) {
        WaypointManager renderManager = manager != null ? manager : getRenderWaypointManager();
        return WaypointMenuContextService.allowsWaypoint(foldedContextKeyForRendering(), renderManager, waypointId);
    }

    /**
     * Returns the known dimension ids: the standard vanilla dimensions first, then the current and
     * active dimensions, then any dimensions already present in storage.
     */
    public static List<String> getKnownDimensionIds() {
        // LinkedHashSet keeps insertion order and drops repeats. Example: a current dimension of
        // "minecraft:the_nether" adds nothing new, while a custom dimension found only in storage
        // is appended last.
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        ids.add("minecraft:overworld");
        ids.add("minecraft:the_nether");
        ids.add("minecraft:the_end");

        if (currentDimensionId != null && !currentDimensionId.isBlank()) {
            ids.add(canonicalizeDimensionId(currentDimensionId));
        }
        if (activeDimensionId != null && !activeDimensionId.isBlank()) {
            ids.add(canonicalizeDimensionId(activeDimensionId));
        }

        ids.addAll(WaypointStorage.listDimensionIdsForActiveLocation());
        return new ArrayList<>(ids);
    }

    /**
     * Keys combine the world id with the canonical dimension id.
     */
    private static String foldedContextKey(String worldId, String dimensionId) {
        return WaypointMenuContextService.contextKey(worldId, dimensionId, WaypointsClient::canonicalizeDimensionId);
    }

    /**
     * Uses the active dimension, not the player's, so folded and navigation state follow the set
     * shown in the menu.
     */
    private static String foldedContextKeyForCurrent() {
        return foldedContextKey(currentWorldId, activeDimensionId);
    }

    public static Set<String> getFoldedGroupIdsForCurrentContext() {
        return WaypointMenuContextService.foldedGroupIds(foldedContextKeyForCurrent());
    }

    public static Set<String> getFoldedFolderIdsForCurrentContext() {
        return WaypointMenuContextService.foldedFolderIds(foldedContextKeyForCurrent());
    }

    public static WaypointMenuNavigation.State getWaypointMenuNavigationForCurrentContext() {
        return WaypointMenuContextService.navigation(foldedContextKeyForCurrent());
    }

    public static boolean isWaypointMenuItemFocusActive() {
        return WaypointMenuContextService.itemFocusActive(foldedContextKeyForCurrent());
    }

    public static void setWaypointMenuNavigationForCurrentContext(List<WaypointMenuNavigation.Entry> stack) {
        WaypointMenuContextService.setNavigation(foldedContextKeyForCurrent(), stack);
    }

    public static boolean allowsWaypointInWaypointMenuNavigationScope(String waypointId) {
        return WaypointMenuContextService.allowsWaypoint(foldedContextKeyForCurrent(), waypointManager, waypointId);
    }

    /**
     * Runs after every load and before every save, so the stored navigation stack only refers to
     * entries the manager holds.
     */
    private static void sanitizeWaypointMenuNavigationForCurrentContext() {
        WaypointMenuContextService.sanitizeNavigation(foldedContextKeyForCurrent(), waypointManager);
    }

    /**
     * Replace the set of folded GROUP ids for the current world+dimension context.
     */
    public static void setFoldedGroupIdsForCurrentContext(Set<String> foldedIds) {
        WaypointMenuContextService.setFoldedGroupIds(foldedContextKeyForCurrent(), foldedIds);
    }

    /**
     * Replace the set of folded FOLDER ids for the current world+dimension context.
     */
    public static void setFoldedFolderIdsForCurrentContext(Set<String> foldedIds) {
        WaypointMenuContextService.setFoldedFolderIds(foldedContextKeyForCurrent(), foldedIds);
    }

    /**
     * The projection is dropped, and the override is set before the switch, so tick code does not
     * switch back while the menu shows this dimension.
     */
    public static void setWaypointMenuDimensionOverride(String dimensionId) {
        String canonical = canonicalizeDimensionId(dimensionId);
        clearProjectedRenderWaypoints();
        menuDimensionOverrideActive = true;
        switchActiveDimension(canonical);
    }

    /**
     * Does nothing unless the override is active. Example: viewing the overworld from the nether
     * builds an overworld-to-nether projection, loads the nether set, then activates the
     * projection.
     */
    public static void onWaypointMenuClosed(Minecraft client) {
        if (!menuDimensionOverrideActive) return;

        String viewedDimensionId = canonicalizeDimensionId(activeDimensionId);
        String actualDimensionId = canonicalizeDimensionId(resolveDimensionId(client));

        WaypointManager projected = createProjectedRenderWaypoints(viewedDimensionId, actualDimensionId);

        menuDimensionOverrideActive = false;
        // Taken from the client so the switch back targets where the player is now, even if they
        // changed dimension while the menu was open.
        currentDimensionId = actualDimensionId;

        // Switch back to the player's dimension; this may load from disk, so create projection first.
        switchActiveDimension(currentDimensionId);

        activateProjectedRenderWaypoints(viewedDimensionId, actualDimensionId, projected);
    }

    /**
     * Loads the config lazily on first use. saveConfig does nothing until a config exists. The
     * notification preferences follow the config returned here.
     */
    public static com.rennotec.client.ModConfig getConfig() {
        if (config == null) {
            config = ConfigStorage.load();
        }
        com.rennotec.client.NotificationPreferences.bind(config);
        return config;
    }

    /**
     * Does nothing while no config has been loaded, so nothing is written before the first load.
     */
    public static void saveConfig() {
        if (config == null) return;
        ConfigStorage.save(config);
    }

    /**
     * Key mappings are reset and the death-waypoint hidden state is synced to the new option, and
     * the label sprite cache is cleared before the save.
     */
    public static void resetConfigToDefaults() {
        config = ExtraFeatures.prepareReplacement(config, ConfigStorage.createDefaultConfig(), keybindings.toggleSneak());
        keybindHandler.resetHideCycle();
        resetModKeyMappingsToDefaults();
        syncDeathWaypointsHiddenStateAfterToggle(config.deathWaypoints);
        WaypointOverlayLabelRenderer.clearSpriteCache();
        saveConfig();
    }

    /**
     * Runs after a restored backup replaced the files on disk (and again after a rollback): the
     * stores, the config, the key bindings and the active waypoint set are read back.
     */
    public static void reloadBackupState() {
        // Stores are read back before native key state, and the active waypoint set last, so the
        // set is loaded under the restored config.
        config = LiveBackupRestore.reloadStores();
        keybindHandler.resetHideCycle();
        LiveBackupRestore.reloadNativeState(keybindings);
        reloadActiveDimensionWaypoints();
    }

    private static void resetModKeyMappingsToDefaults() {
        keybindings.resetToDefaults();
    }

    public static BlockPos standingWaypointPos(Player player) {
        return WaypointTargetingService.standingWaypointPos(player);
    }

    private static WaypointTargetingService.InteractionPosition resolveInteractionPos(Minecraft client) {
        return WaypointTargetingService.resolveInteractionPos(client);
    }

    private static String iconIdForWorldBlock(BlockPos pos) {
        return WorldBlockIconService.iconIdForWorldBlock(pos);
    }

    /**
     * The icon lookup reads the block at the position. The saveConfig callback lets the defaults
     * service persist config changes it makes.
     */
    public static void applyDefaultsToNewWaypoint(BlockPos pos, Waypoint waypoint) {
        WaypointDefaultsService.applyDefaultsToNewWaypoint(pos, waypoint, getConfig(), waypointManager, WaypointsClient::iconIdForWorldBlock, WaypointsClient::saveConfig);
    }

    /**
     * Every dimension id that is compared, keyed or saved goes through this, so different
     * spellings of one dimension map to one set.
     */
    private static String canonicalizeDimensionId(String raw) {
        return ClientDimensionUtils.canonicalize(raw);
    }

    /**
     * May return null; tickWorldContext treats null as no change.
     */
    private static String resolveDimensionId(Minecraft client) {
        return ClientDimensionUtils.resolve(client);
    }

    /**
     * Restores per-world+dimension UI state (like folded folders) after loading a dimension file.
     */
    private static void applyFoldedStateFromLoad(String worldId, String dimensionId, WaypointStorage.LoadResult loaded) {
        WaypointMenuContextService.applyFoldedState(foldedContextKey(worldId, dimensionId), loaded);
    }

    /**
     * Skipped without a world id, or when the id equals the active one and the manager has a list.
     * saveWaypoints runs before activeDimensionId changes, so the old set is written under its own
     * dimension.
     */
    private static void switchActiveDimension(String newDimensionId) {
        if (currentWorldId == null) return;
        String canonical = canonicalizeDimensionId(newDimensionId);
        if (canonical.equals(activeDimensionId) && waypointManager.getWaypoints() != null) return;

        PartySyncService.get().beginDimensionChange();
        saveWaypoints();
        WaypointStorage.flushPendingSaves();
        WaypointStorage.LoadResult loaded = WaypointStorage.loadByDimensionId(currentWorldId, canonical);
        // Assigned before sanitizing, because sanitizeWaypointMenuNavigationForCurrentContext
        // reads the key built from activeDimensionId.
        activeDimensionId = canonical;
        applyFoldedStateFromLoad(currentWorldId, canonical, loaded);
        waypointManager.replaceAll(loaded.waypoints(), loaded.clumpsById(), loaded.groupsById(), loaded.foldersById());
        PartySyncService.get().finishDimensionChange();
        sanitizeWaypointMenuNavigationForCurrentContext();

        // Icon imports and the render-through-walls stamp may change the new set; one save covers
        // both.
        boolean resolvedPendingBlockIcons = resolvePendingBlockIconImports();
        boolean migratedRenderThroughWalls = migrateLegacyRenderThroughWallsDefaults();
        if (resolvedPendingBlockIcons || migratedRenderThroughWalls) {
            saveWaypoints();
        }
    }

    private static boolean resolvePendingBlockIconImports() {
        return WorldBlockIconService.resolvePendingBlockIconImports(waypointManager);
    }

    private static boolean refreshRememberedDefaultBlockIcons() {
        return WorldBlockIconService.refreshRememberedDefaultBlockIcons(waypointManager, getConfig());
    }

    /**
     * If a loaded waypoint has no per-waypoint override ("inherit"), stamp it with the
     * current global config value.
     */
    private static boolean migrateLegacyRenderThroughWallsDefaults() {
        com.rennotec.client.ModConfig cfg = getConfig();
        boolean global = cfg != null && cfg.renderThroughWalls;
        boolean changed = false;

        List<Waypoint> waypoints = waypointManager.getInternal();
        for (Waypoint wp : waypoints) {
            if (wp == null) continue;
            if (wp.getType() != Waypoint.Type.NORMAL && wp.getType() != Waypoint.Type.CLUMP && wp.getType() != Waypoint.Type.GROUP) continue;
            if (wp.hasRenderThroughWallsOverride()) continue;
            wp.setRenderThroughWallsOverride(global);
            changed = true;
        }
        return changed;
    }

    /**
     * The same sequence as onWaypointMenuClosed, reached from tickWorldContext when no screen is
     * open: project first, end the override, switch back, then activate.
     */
    private static void clearWaypointMenuDimensionOverride(Minecraft client) {
        if (!menuDimensionOverrideActive) return;

        String viewedDimensionId = canonicalizeDimensionId(activeDimensionId);
        String actualDimensionId = canonicalizeDimensionId(resolveDimensionId(client));

        WaypointManager projected = createProjectedRenderWaypoints(viewedDimensionId, actualDimensionId);

        menuDimensionOverrideActive = false;
        currentDimensionId = actualDimensionId;
        switchActiveDimension(currentDimensionId);

        activateProjectedRenderWaypoints(viewedDimensionId, actualDimensionId, projected);
    }

    /**
     * Makes coordinates in chat messages clickable, unless the server disallows the mod.
     */
    public static Component withClickableCoords(Component message) {
        if (!ServerFeaturePolicy.allowsMod()) return message;
        return com.rennotec.client.ChatWaypointIntegration.withClickableCoords(message);
    }

    /**
     * y may be null, and yAsHint is passed on to the preset. Opening is deferred with
     * Minecraft.execute, which runs it on the client thread.
     */
    private static void openWaypointMenuCreateFromChatCoords(int x, Integer y, int z, boolean yAsHint) {
        if (!ServerFeaturePolicy.allowsMod()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) return;

        mc.execute(() -> {
            Minecraft mc2 = Minecraft.getInstance();
            if (mc2 == null) return;
            var preset = new com.rennotec.client.screen.WaypointCreatePreset("Chat waypoint", x, y, z, yAsHint);
            mc2.setScreenAndShow(new WaypointListScreen(null, null, preset));
        });
    }

    /**
     * This handler and isAutoPickWaypoint are policy-gated; the arrival alpha multiplier below is
     * not checked here.
     */
    public static void handleAutoPickUse(Player player, BlockHitResult providedHit) {
        if (ServerFeaturePolicy.allowsMod()) hopliteWaypointRuntime.handleAutoPickUse(player, providedHit);
    }

    public static boolean isAutoPickWaypoint(Waypoint waypoint) {
        return ServerFeaturePolicy.allowsMod() && hopliteWaypointRuntime.isAutoPickWaypoint(waypoint);
    }

    public static float autoPickArrivalAlphaMul(Waypoint waypoint) {
        return hopliteWaypointRuntime.autoPickArrivalAlphaMultiplier(waypoint);
    }

    /**
     * Sneak changes are governed by their own feature flag, separate from the mod-wide switch.
     * The mod-wide part (closing the mod's screens but the developer page, dropping the projection
     * and the sharing session) is ServerPolicyEnforcement's.
     */
    private static void enforceServerPolicy(Minecraft client) {
        // Sneak is only forced off when its own feature flag is denied.
        if (!ServerFeaturePolicy.allows(WaypointsFeature.SNEAK_MODIFICATIONS)) ToggleSneakService.forceDisable(client);
        ServerPolicyEnforcement.apply(client);
    }

    /**
     * Only an open WaypointListScreen is told; with any other screen, or none, nothing happens.
     */
    private static void notifyWaypointMenuNavigationChangedIfOpen() {
        Minecraft mc = Minecraft.getInstance();
        if (mc != null && ClientScreenCompat.screen(mc) instanceof WaypointListScreen s) s.onExternalNavigationChanged();
    }

}
