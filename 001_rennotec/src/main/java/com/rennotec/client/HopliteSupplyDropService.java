/*
 * Places numbered supply-drop waypoints at a given x and z on the fixed height 64, and removes
 * them once the player comes near enough horizontally. maybeCreate checks the config and whether
 * the spot is free, picks the next number from the names of existing drops, names the waypoint
 * from the configured template, saves through the callback and plays a chime. tickArrivalCleanup
 * runs each tick and deletes drops whose delete-on-arrival setting is on as soon as the player is
 * inside the arrival distance, with no confirmation delay.
 */
package com.rennotec.client;

import java.util.List;
import java.util.Optional;
import java.util.function.ToDoubleFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class HopliteSupplyDropService {

    private static final int SUPPLY_DROP_Y = 64;
    private static final int SUPPLY_COLOR = 0xFFAA00;

    private HopliteSupplyDropService() {
    }

    public static void maybeCreate(int x,
                                   int z,
                                   WaypointManager manager,
                                   ModConfig config,
                                   String defaultIconId,
                                   Runnable saveWithHopliteSync) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.level == null) return;
        if (manager == null || config == null || !config.hopliteEnabled || !config.hopliteAutoSupplyDropWaypoints) return;

        BlockPos pos = new BlockPos(x, SUPPLY_DROP_Y, z);
        // No waypoint is created when any waypoint already occupies that block.
        if (manager.isOccupied(pos)) return;

        int number = nextNumber(manager, config);
        String name = displayName(config, number);
        Waypoint waypoint = manager.createWaypoint(pos, name, SUPPLY_COLOR, defaultIconId, false, Waypoint.Type.NORMAL);
        waypoint.setAutoSupplyDrop(true);
        waypoint.setDeleteOnArrivalOverride(deleteOnArrivalDefault(config));
        HopliteWaypointStyle.apply(waypoint, config.hopliteSupplyDropAppearance, false);

        if (saveWithHopliteSync != null) saveWithHopliteSync.run();
        playCreateSound(mc);
    }

    /**
     * Returns one more than the larger of the drop count and the highest number read from drop
     * names: drops named "Supply Drop 2" and "Supply Drop 7" give max(2, 7) + 1 = 8, and no drops
     * give 1.
     */
    public static int nextNumber(WaypointManager manager, ModConfig config) {
        if (manager == null || manager.getInternal() == null) return 1;
        int count = 0;
        int maxNumber = 0;
        for (Waypoint waypoint : manager.getInternal()) {
            if (waypoint == null || waypoint.getType() != Waypoint.Type.NORMAL || !waypoint.isAutoSupplyDrop()) continue;
            count++;
            maxNumber = Math.max(maxNumber, numberFromName(config, waypoint.getName()));
        }
        return Math.max(1, Math.max(count, maxNumber) + 1);
    }

    /**
     * Tries the configured template, then the default "Supply Drop <#>", then any trailing digits;
     * 0 means no number was found.
     */
    private static int numberFromName(ModConfig config, String name) {
        if (name == null || name.isBlank()) return 0;
        String configured = config != null && config.hopliteSupplyDropAppearance != null
                ? config.hopliteSupplyDropAppearance.waypointName
                : null;
        int existing = numberFromTemplate(name, configured);
        if (existing > 0) return existing;
        existing = numberFromTemplate(name, "Supply Drop <#>");
        if (existing > 0) return existing;
        // Digits too long for an int throw NumberFormatException and count as 0.
        java.util.regex.Matcher trailing = java.util.regex.Pattern.compile("(\\d+)\\s*$").matcher(name);
        if (!trailing.find()) return 0;
        try {
            return Math.max(0, Integer.parseInt(trailing.group(1)));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Builds an anchored regex from the template with each <#> as a digit group; only the first
     * group is parsed. For "Drop <#> here" the name "Drop 12 here" gives 12.
     */
    private static int numberFromTemplate(String name, String template) {
        if (name == null || template == null || template.isBlank() || !template.contains("<#>")) return 0;
        // The -1 limit keeps a trailing empty part, so a template ending in <#> still gets its
        // digit group.
        String[] parts = template.split(java.util.regex.Pattern.quote("<#>"), -1);
        StringBuilder regex = new StringBuilder("^");
        for (int i = 0; i < parts.length; i++) {
            regex.append(java.util.regex.Pattern.quote(parts[i]));
            if (i < parts.length - 1) regex.append("(\\d+)");
        }
        regex.append("$");
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile(regex.toString()).matcher(name);
        if (!matcher.matches()) return 0;
        try {
            return Math.max(0, Integer.parseInt(matcher.group(1)));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Every <#> in the template is replaced, and numbers below 1 are shown as 1.
     */
    public static String displayName(ModConfig config, int number) {
        String template = null;
        ModConfig.HopliteAppearance appearance = config != null ? config.hopliteSupplyDropAppearance : null;
        if (appearance != null) template = appearance.waypointName;
        if (template == null || template.isBlank()) template = "Supply Drop <#>";
        return template.replace("<#>", Integer.toString(Math.max(1, number)));
    }

    /**
     * A missing config or an unset setting counts as true.
     */
    public static boolean deleteOnArrivalDefault(ModConfig config) {
        return config == null || config.hopliteSupplyDropDeleteOnArrivalDefault == null
                || config.hopliteSupplyDropDeleteOnArrivalDefault.booleanValue();
    }

    public static void tickArrivalCleanup(Minecraft client,
                                          WaypointManager manager,
                                          ModConfig config,
                                          Runnable saveWaypoints,
                                          ToDoubleFunction<Waypoint> arrivalDistanceBlocks) {
        if (client == null || client.player == null) return;
        if (manager == null || config == null || !config.hopliteEnabled || !config.hopliteAutoSupplyDropWaypoints) return;

        List<Waypoint> internal = manager.getInternal();
        if (internal == null || internal.isEmpty()) return;

        boolean changed = false;
        double px = client.player.getX();
        double pz = client.player.getZ();
        // Walks backwards so that removals during the loop do not shift the entries still to be
        // visited, as long as removeWaypoint removes from this list.
        for (int i = internal.size() - 1; i >= 0; i--) {
            Waypoint waypoint = internal.get(i);
            if (waypoint == null || !waypoint.isAutoSupplyDrop() || waypoint.getType() != Waypoint.Type.NORMAL) continue;
            boolean deleteOnArrival = waypoint.hasDeleteOnArrivalOverride()
                    ? waypoint.isDeleteOnArrival()
                    : deleteOnArrivalDefault(config);
            if (!deleteOnArrival) continue;

            double wx = waypoint.getX() + 0.5;
            double wz = waypoint.getZ() + 0.5;
            double dx = wx - px;
            double dz = wz - pz;
            // Only x and z count, so the player's height does not matter for arrival.
            double distSq = dx * dx + dz * dz;
            double end = arrivalDistanceBlocks.applyAsDouble(waypoint);
            double endSq = end * end;
            // A drop is removed on the first tick inside the distance; with a distance of 10 that
            // means within 100 squared blocks horizontally.
            if (distSq <= endSq) {
                manager.removeWaypoint(waypoint);
                changed = true;
            }
        }

        if (changed && saveWaypoints != null) {
            saveWaypoints.run();
        }
    }

    /**
     * Plays the note-block pling at volume 0.9 and pitch 1.3; a missing sound or any failure is
     * silently skipped.
     */
    private static void playCreateSound(Minecraft mc) {
        if (mc == null || mc.player == null) return;
        try {
            Optional<net.minecraft.core.Holder.Reference<net.minecraft.sounds.SoundEvent>> refOpt =
                    BuiltInRegistries.SOUND_EVENT.get(Identifier.fromNamespaceAndPath("minecraft", "block.note_block.pling"));
            if (refOpt == null || !refOpt.isPresent()) return;
            net.minecraft.sounds.SoundEvent sound = refOpt.get().value();
            if (sound != null) mc.player.playSound(sound, 0.9f, 1.3f);
        } catch (Throwable ignored) {
        }
    }
}
