/*
 * Restores a backup archive into the running client. apply first writes the current options,
 * config, waypoints, label presets and templates to disk, then schedules the archive against the
 * normalized game directory. It bumps a generation counter and disconnects sharing before applying
 * the pending restore, whose callback reloads backup state and flushes waypoint saves. If applying
 * fails, options.txt is rewritten from bytes read beforehand and reloaded before the error is
 * rethrown.
 */
package com.rennotec.client;

import com.rennotec.WaypointsClient;
import com.rennotec.client.label.CustomIcons;
import com.rennotec.client.label.preset.LabelPresetStore;
import com.rennotec.client.sharing.WaypointSharingService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;

public final class LiveBackupRestore {
    /**
     * Incremented once per apply call; volatile so generation() sees the client thread's latest
     * value from any thread.
     */
    private static volatile long generation;

    private LiveBackupRestore() {}

    /** Reloads the icon, color and label preset stores and returns the startup state loaded from the config. */
    public static ModConfig reloadStores() {
        CustomIcons.invalidateAll();
        WaypointColors.reload();
        LabelPresetStore.clearCacheForFactoryReset();
        return StartupStateService.load(ConfigStorage.load());
    }

    /** Reloads keybindings and clears menu context and projected render waypoints. */
    public static void reloadNativeState(ModKeybindings keybindings) {
        keybindings.reloadPresetCreateKeybindings();
        BackupKeybindings.reloadSnapshot();
        BackupKeybindings.restorePending(Minecraft.getInstance(), keybindings.allMappings());
        WaypointMenuContextService.clearAll();
        WaypointsClient.clearProjectedRenderWaypoints();
    }

    public static long generation() { return generation; }

    public static void apply(Path archive) throws IOException {
        Minecraft client = Minecraft.getInstance();
        // Checked before any saving, so a wrong-thread call changes nothing.
        if (!client.isSameThread()) throw new IllegalStateException("Restore requires the client thread.");

        client.setScreenAndShow(null);
        client.options.save();
        WaypointsClient.saveConfig();
        WaypointsClient.saveWaypoints();
        WaypointStorage.flushPendingSaves();
        LabelPresetStore.save();
        WaypointTemplates.save();

        Path gameDir = ModPaths.gameDir().toAbsolutePath().normalize();
        FullBackupRestore.schedule(gameDir, archive);

        generation++;
        WaypointSharingService.get().onWorldDisconnect();

        // Read after options.save(), so the snapshot holds the current settings; a missing file
        // throws here, before applyPending runs.
        byte[] previousOptions = Files.readAllBytes(gameDir.resolve("options.txt"));
        try {
            FullBackupRestore.applyPending(gameDir, () -> {
                WaypointsClient.reloadBackupState();
                WaypointStorage.flushPendingSaves();
            });
        } catch (IOException | RuntimeException error) {
            // Only options.txt is rolled back; the original error is still rethrown.
            Files.write(gameDir.resolve("options.txt"), previousOptions);
            client.options.load();
            throw error;
        }
    }
}
