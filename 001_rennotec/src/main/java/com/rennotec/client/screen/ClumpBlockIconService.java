/*
 * Picks a clump's icon by counting which icon id each member's block position resolves to. One
 * tally pass records the per-id counts, the ids tied for the top count in the order they reached
 * it, and whether the current icon appeared at all. The two public methods differ in how they
 * settle a tie and in what they return when nothing resolves.
 */
package com.rennotec.client.screen;

import com.rennotec.client.ClumpData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.IntUnaryOperator;

import net.minecraft.core.BlockPos;

final class ClumpBlockIconService {
    private ClumpBlockIconService() {
    }

    /**
     * Returns null when no member resolves to an id. On equal counts the strict comparison keeps
     * whichever id the hash map yields first.
     */
    static String majorityIconId(
            Collection<ClumpData.Member> members,
            Function<BlockPos, String> iconResolver) {
        Analysis analysis = analyze(members, null, iconResolver);
        String bestId = null;
        int bestCount = -1;
        for (Map.Entry<String, Integer> entry : analysis.counts.entrySet()) {
            if (entry.getValue() > bestCount) {
                bestId = entry.getKey();
                bestCount = entry.getValue();
            }
        }
        return bestId;
    }

    static ClumpIconChoice mostCommonIcon(
            Collection<ClumpData.Member> members,
            String currentIconId,
            Function<BlockPos, String> iconResolver,
            String fallbackIconId,
            IntUnaryOperator randomIndex) {
        Analysis analysis = analyze(members, currentIconId, iconResolver);
        if (analysis.bestIds.isEmpty()) {
            // No resolvable ids means the fallback is chosen. In that case the containsCurrent
            // flag reports whether the current icon already is the fallback.
            return new ClumpIconChoice(fallbackIconId, fallbackIconId.equals(currentIconId));
        }
        String selected = analysis.bestIds.size() == 1
                ? analysis.bestIds.get(0)
                : analysis.bestIds.get(randomIndex.applyAsInt(analysis.bestIds.size()));
        // The flag reports whether any member resolved to the current icon, not whether the
        // selected id is it.
        return new ClumpIconChoice(selected, analysis.containsCurrent);
    }

    private static Analysis analyze(
            Collection<ClumpData.Member> members,
            String currentIconId,
            Function<BlockPos, String> iconResolver) {
        Map<String, Integer> counts = new HashMap<>();
        ArrayList<String> bestIds = new ArrayList<>();
        int bestCount = 0;
        boolean containsCurrent = false;
        // A null member collection or resolver produces an empty analysis, which callers treat as
        // "no ids".
        if (members == null || iconResolver == null) {
            return new Analysis(counts, bestIds, false);
        }
        for (ClumpData.Member member : members) {
            if (member == null) continue;
            String id = iconResolver.apply(member.pos());
            if (id == null || id.isBlank()) continue;
            if (id.equals(currentIconId)) containsCurrent = true;
            int count = counts.getOrDefault(id, 0) + 1;
            counts.put(id, count);
            // Tracks the leaders incrementally. For ids A, B, A, B the list goes [A], [A,B], [A],
            // [A,B].
            if (count > bestCount) {
                bestCount = count;
                bestIds.clear();
                bestIds.add(id);
            } else if (count == bestCount && !bestIds.contains(id)) {
                bestIds.add(id);
            }
        }
        return new Analysis(counts, bestIds, containsCurrent);
    }

    private record Analysis(Map<String, Integer> counts, ArrayList<String> bestIds, boolean containsCurrent) {
    }
}
