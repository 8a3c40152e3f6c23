/*
 * Decides how a received waypoint's label should look under the BEST_FIT setting: its stored
 * composition is matched against the visible local presets, and the closest preset's styling is
 * borrowed. resolve returns null for folders, for other settings, and for once-shared waypoints
 * that carry a source preset id. For the rest it consults a weak per-waypoint cache, keyed on the
 * exact composition and globals objects, and refreshes that entry and the shared candidate preset
 * list at most every half second. All state is static and guarded by the class lock.
 */
package com.rennotec.client.sharing;

import com.rennotec.client.ModConfig;
import com.rennotec.client.Waypoint;
import com.rennotec.client.label.compose.LabelComposition;
import com.rennotec.client.label.compose.LabelCompositions;
import com.rennotec.client.label.preset.LabelGlobals;
import com.rennotec.client.label.preset.LabelPreset;
import com.rennotec.client.label.preset.LabelPresetResolver;
import com.rennotec.client.label.preset.LabelPresetStore;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class ReceivedLabelAppearanceService {
    public record Appearance(LabelComposition composition, LabelGlobals globals) {}

    private static final Map<Waypoint, Cached> CACHE = new WeakHashMap<>();
    /**
     * Half a second in nanoseconds, used both for per-waypoint entries and for the shared
     * candidate list.
     */
    private static final long CACHE_NANOS = 500_000_000L;
    private static List<LabelPreset> candidates = List.of();
    private static long candidatesExpireAt;

    private ReceivedLabelAppearanceService() {}

    public static synchronized Appearance resolve(Waypoint waypoint, ModConfig config) {
        if (waypoint == null || waypoint.getType() == Waypoint.Type.FOLDER
                || config == null || config.receivedLabelAppearance != ReceivedLabelAppearance.BEST_FIT) return null;
        if (waypoint.getId().startsWith("shared-once-") && waypoint.hasSourcePresetId()) return null;
        long now = System.nanoTime();
        LabelComposition composition = LabelPresetResolver.storedComposition(waypoint, config);
        LabelGlobals globals = LabelPresetResolver.storedGlobals(waypoint);
        Cached cached = CACHE.get(waypoint);
        // The comparison is by identity: a hit needs the resolver to return the very same
        // composition and globals objects, so a replaced object forces recomputation even before
        // expiry.
        if (cached != null && now < cached.expiresAt
                && cached.composition == composition && cached.globals == globals) return cached.appearance;
        Appearance result = null;
        if (isReceived(waypoint)) {
            if (now >= candidatesExpireAt) {
                candidates = LabelPresetStore.visiblePresets();
                candidatesExpireAt = now + CACHE_NANOS;
            }
            result = adapt(composition, globals, candidates);
        }
        // Non-received waypoints are cached too, with a null appearance, so repeated calls skip
        // the sharing lookups until expiry.
        CACHE.put(waypoint, new Cached(composition, globals, result, now + CACHE_NANOS));
        return result;
    }

    static synchronized void resetForTests() {
        CACHE.clear();
        candidates = List.of();
        candidatesExpireAt = 0L;
    }

    private static boolean isReceived(Waypoint waypoint) {
        // Once-shared ids count as received unless they carry the mode-recovery prefix; otherwise
        // party-sync membership decides, and after that a containing shared folder that is not
        // locally owned.
        if (waypoint.getId().startsWith("shared-once-")) {
            return !waypoint.getId().startsWith("shared-once-mode-recovery-");
        }
        if (PartySyncService.get().isReceivedWaypoint(waypoint.getId())) {
            return true;
        }
        WaypointSharingService.SharedFolderInfo folder = WaypointSharingService.get()
                .containingSharedFolderFor(waypoint);
        return folder != null && !folder.owned();
    }

    /**
     * Keeps a deep copy of the matched preset's layout and styling, so the stored preset is not
     * mutated. The sender's icon id and custom file survive when both icons use the same source,
     * and the sender's text source and literal text survive when both sides have text. Returns
     * null when nothing matches.
     */
    static Appearance adapt(LabelComposition incoming, LabelGlobals globals, List<LabelPreset> presets) {
        LabelPreset preset = ReceivedLabelPresetMatcher.bestMatch(incoming, globals, presets);
        if (preset == null) return null;
        LabelComposition composition = LabelCompositions.deepCopy(preset.composition);
        if (incoming.icon != null && composition.icon != null && incoming.icon.source == composition.icon.source) {
            composition.icon.iconId = incoming.icon.iconId;
            composition.icon.customIconFile = incoming.icon.customIconFile;
        }
        if (incoming.text != null && composition.text != null) {
            composition.text.source = incoming.text.source;
            composition.text.literalText = incoming.text.literalText;
        }
        // Falls back to the incoming globals when the preset has none.
        return new Appearance(composition, LabelGlobals.copy(
                preset.globals != null ? preset.globals : globals));
    }

    private record Cached(LabelComposition composition, LabelGlobals globals,
                          Appearance appearance, long expiresAt) {}
}
