/*
 * Tracks expand and collapse progress for disclosure groups in the composer panel, stored in a
 * caller-owned map under "kind:property" keys. progress creates idle states on demand and snaps
 * them to the requested value, while startAnimation starts a transition from the current value.
 * updateAnimations advances all running states each frame and ends them after 220 ms. endGroup
 * turns progress into an animated bottom edge and records a clip for the group.
 */
package com.rennotec.client.screen;

import java.util.Map;

final class SettingsComposerDisclosureModel {
    private SettingsComposerDisclosureModel() {
    }

    /**
     * Null or blank parts are replaced, so key(null, "") gives "global:group".
     */
    static String key(String kind, String property) {
        String k = kind == null || kind.isBlank() ? "global" : kind;
        String p = property == null || property.isBlank() ? "group" : property;
        return k + ":" + p;
    }

    /**
     * A blank key stores nothing and returns 0 or 1. An idle state whose target differs from
     * expanded is snapped to it, while a running animation is left alone and its current progress
     * returned.
     */
    static float progress(Map<String, ComposerDisclosureState> states, String key, boolean expanded) {
        if (key == null || key.isBlank()) return expanded ? 1f : 0f;
        ComposerDisclosureState state = states.get(key);
        if (state == null) {
            state = new ComposerDisclosureState(expanded ? 1f : 0f);
            states.put(key, state);
        } else if (!state.active && state.targetExpanded != expanded) {
            state.progress = expanded ? 1f : 0f;
            state.startProgress = state.progress;
            state.targetProgress = state.progress;
            state.targetExpanded = expanded;
        }
        return state.progress;
    }

    static void startAnimation(Map<String, ComposerDisclosureState> states, String key, boolean expanded) {
        if (key == null || key.isBlank()) return;
        if (!UiAnimations.enabled()) {
            ComposerDisclosureState state = states.get(key);
            if (state == null) {
                state = new ComposerDisclosureState(expanded ? 1f : 0f);
                states.put(key, state);
            }
            state.progress = expanded ? 1f : 0f;
            state.startProgress = state.progress;
            state.targetProgress = state.progress;
            state.targetExpanded = expanded;
            state.active = false;
            return;
        }
        long now = System.currentTimeMillis();
        ComposerDisclosureState state = states.get(key);
        // An unseen key starts from the opposite end, so its first animation runs the full way,
        // from 0 to 1 when expanding.
        float current = state != null ? state.current(now) : (expanded ? 0f : 1f);
        if (state == null) {
            state = new ComposerDisclosureState(current);
            states.put(key, state);
        }
        state.startProgress = current;
        state.progress = current;
        state.targetProgress = expanded ? 1f : 0f;
        state.targetExpanded = expanded;
        state.startMs = now;
        // Active only if the distance exceeds 0.001, so restarting toward a value already reached
        // starts no animation.
        state.active = Math.abs(state.targetProgress - state.startProgress) > 0.001f;
    }

    /**
     * Returns whether any progress changed, and false when the page is inactive or no states
     * exist.
     */
    static boolean updateAnimations(boolean activePage, Map<String, ComposerDisclosureState> states) {
        if (!activePage || states.isEmpty()) return false;
        if (!UiAnimations.enabled()) {
            boolean changed = false;
            for (ComposerDisclosureState state : states.values()) {
                if (!state.active) continue;
                state.progress = state.targetProgress;
                state.startProgress = state.targetProgress;
                state.active = false;
                changed = true;
            }
            return changed;
        }
        long now = System.currentTimeMillis();
        boolean changed = false;
        for (ComposerDisclosureState state : states.values()) {
            if (!state.active) continue;
            float before = state.progress;
            state.progress = state.current(now);
            if (Math.abs(before - state.progress) > 0.001f) {
                changed = true;
            }
            // After 220 ms the progress is set exactly to the target and the state stops, whatever
            // current(now) returned.
            if (now - state.startMs >= 220L) {
                state.progress = state.targetProgress;
                state.active = false;
                changed = true;
            }
        }
        return changed;
    }

    static EndResult endGroup(
            Map<String, ComposerDisclosureState> states,
            Map<String, ComposerDisclosureClip> clips,
            String key,
            int startY,
            int fullY,
            boolean expanded,
            int scrollContentBottom) {
        float progress = progress(states, key, expanded);
        // Example: startY 100, fullY 180 and progress 0.5 give 140; a fullY above startY gives
        // startY.
        int animatedBottom = startY + Math.round(Math.max(0, fullY - startY) * progress);
        clips.put(key, new ComposerDisclosureClip(startY, fullY, animatedBottom));
        // The scroll content bottom only ever grows here, never shrinks.
        return new EndResult(animatedBottom, Math.max(scrollContentBottom, animatedBottom));
    }

    record EndResult(int animatedBottom, int scrollContentBottom) {
    }
}
