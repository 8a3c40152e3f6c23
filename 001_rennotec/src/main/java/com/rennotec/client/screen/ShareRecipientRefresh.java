/*
 * Schedules background reloads of the recipient list while the screen's popup is active and
 * decides whether each result needs a UI rebuild. tick starts a load when the schedule allows, and
 * finished records the result and the time of the next load. Foreground results always rebuild;
 * background results rebuild only when success or the player list changed. The schedule starts at
 * Long.MAX_VALUE, so no background load happens before the first finished call.
 */
package com.rennotec.client.screen;

import com.rennotec.client.sharing.WaypointSharingService;

import java.util.List;
import java.util.Objects;

import net.minecraft.client.gui.screens.Screen;

final class ShareRecipientRefresh {
    private final Schedule schedule = new Schedule();
    private List<WaypointSharingService.Player> players;
    /**
     * Null until the first result, so that result always counts as a change.
     */
    private Boolean successful;
    private boolean background;

    boolean background() {
        return background;
    }

    void tick(Screen screen, boolean enabled, boolean busy, Runnable load) {
        if (schedule.ready(now(), enabled && ScreenPopupHost.isActive(screen), busy)) {
            background = true;
            load.run();
        }
    }

    boolean finished(WaypointSharingService.Result<List<WaypointSharingService.Player>> result) {
        schedule.finished(now(), result.successful());
        // A failed result keeps the previous list, so a failure alone changes only the success
        // flag.
        List<WaypointSharingService.Player> latest =
                result.successful() ? List.copyOf(result.value()) : players;
        boolean changed = this.successful == null
                || this.successful != result.successful()
                || !Objects.equals(this.players, latest);
        this.players = latest;
        successful = result.successful();
        // A background load that succeeds with the same players returns false and the screen is
        // left as it is.
        boolean rebuild = !background || changed;
        background = false;
        return rebuild;
    }

    private static long now() {
        // Milliseconds from a monotonic clock, so changes to the wall clock do not affect the
        // schedule.
        return System.nanoTime() / 1_000_000L;
    }

    static final class Schedule {
        private long next = Long.MAX_VALUE;

        void finished(long now, boolean successful) {
            // The next background load comes 4 seconds after a success and 5 seconds after a
            // failure.
            next = now + (successful ? 4_000L : 5_000L);
        }

        boolean ready(long now, boolean visible, boolean busy) {
            return visible && !busy && now >= next;
        }
    }
}
