/*
 * Runs the full backup and restore actions of the settings screen. Every store is saved first, and
 * the native file dialog then runs on its own thread so the client keeps working. The chosen path
 * comes back to the client thread through Minecraft.execute, and all archive, restore and screen
 * work happens there. Restore asks for confirmation first and opens the dialog only if the user
 * accepts.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.FullBackupArchive;
import com.rennotec.client.LiveBackupRestore;
import com.rennotec.client.ModPaths;
import com.rennotec.client.WaypointStorage;
import com.rennotec.client.WaypointTemplates;
import com.rennotec.client.label.preset.LabelPresetStore;

import java.nio.file.Path;
import java.time.LocalDate;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

final class SettingsBackupActions {
	private SettingsBackupActions() {
	}

	static void backup(SettingsScreen screen) {
		choose(screen, false);
	}

	static void restore(SettingsScreen screen) {
		ScreenPopupHost.open(screen, new StyledConfirmPopupScreen(
				screen,
				Component.literal("Restore a backup?"),
				Component.literal("Choose a backup from one of your own devices. It will immediately replace your waypoints, presets and settings. Your current setup will be saved as a recovery copy."),
				yes -> {
					if (yes) {
						choose(screen, true);
					}
				},
				Component.literal("Choose backup"),
				Component.literal("Cancel")));
	}

	private static void choose(SettingsScreen screen, boolean restore) {
		Minecraft mc = Minecraft.getInstance();
		// Writing every store before the dialog opens makes the files on disk match the current
		// in-game state.
		mc.options.save();
		WaypointsClient.saveConfig();
		WaypointsClient.saveWaypoints();
		WaypointStorage.flushPendingSaves();
		LabelPresetStore.save();
		WaypointTemplates.save();
		screen.showStatus(Component.literal("Opening backup dialog…"), ChatFormatting.GRAY);
		new Thread(() -> {
			try {
				BackupFileDialog.syncLastNativeDialogDirFromConfig();
				// Restore gets the restore title and no suggested name, while backup suggests a
				// file name built from today's ISO date.
				Path chosen = BackupFileDialog.openSettingsFileDialog(
						restore ? "Restore complete rennoTec backup" : "Back up all rennoTec data",
						restore ? 0 : 1,
						restore ? null : "rennotec-backup-" + LocalDate.now() + ".zip");
				if (chosen == null) {
					mc.execute(() -> screen.showStatus(Component.literal("Canceled."), ChatFormatting.GRAY));
					return;
				}
				if (restore) {
					mc.execute(() -> {
						try {
							LiveBackupRestore.apply(chosen);
							// Whether the restore succeeds or fails, a new SettingsScreen with no
							// parent replaces the current one and shows the result.
							SettingsScreen next = new SettingsScreen(null);
							mc.setScreen(next);
							next.showStatus(Component.literal("Backup restored. Recovery copies: rennotec-backups."), ChatFormatting.GREEN);
						} catch (Exception error) {
							SettingsScreen next = new SettingsScreen(null);
							mc.setScreen(next);
							next.showStatus(Component.literal("Restore failed: " + error.getMessage()), ChatFormatting.RED);
						}
					});
				} else {
					// Adds .zip when the chosen name lacks it, so the archive and the remembered
					// folder both use the final path.
					Path output = ExportFileUtil.ensureExtension(chosen, ".zip");
						mc.execute(() -> {
							BackupFileDialog.persistLastImportExportDir(output);
							try {
								// Saves again just before archiving, because settings may have
								// changed while the dialog was open.
								WaypointsClient.saveConfig();
								WaypointsClient.saveWaypoints();
								WaypointStorage.flushPendingSaves();
								LabelPresetStore.save();
								WaypointTemplates.save();
								FullBackupArchive.create(ModPaths.baseDir(), output);
								screen.showStatus(Component.literal("Complete backup saved: " + output.getFileName()), ChatFormatting.GREEN);
							} catch (Exception error) {
								screen.showStatus(Component.literal("Backup failed: " + error.getMessage()), ChatFormatting.RED);
							}
						});
				}
			} catch (Exception e) {
				// Failures from the dialog or path handling on the worker thread are reported on
				// the client thread.
				mc.execute(() -> screen.showStatus(
						Component.literal("Backup operation failed: " + e.getMessage()),
						ChatFormatting.RED));
			}
		}, "rennotec-full-backup").start();
	}
}
