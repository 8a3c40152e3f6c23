/*
 * Callers call poll on each tick and get a Ticket when a report is due, then pass that ticket with
 * the HTTP status to complete. The generation counter goes up whenever the account or session
 * changes or reporting pauses. complete ignores any ticket whose generation no longer matches, so
 * a late answer for an old session cannot change schedules.
 */
package com.rennotec.client.sharing;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Schedules activity reports per account: at most one pending report, hourly after success,
 * backing-off retries on server or network failures, and no further reports for a rejected session.
 */
final class ClientActivityCadence {
    static final long HOUR = TimeUnit.HOURS.toNanos(1);
    private static final long[] RETRY = {
            TimeUnit.MINUTES.toNanos(1),
            TimeUnit.MINUTES.toNanos(5),
            TimeUnit.MINUTES.toNanos(15),
            HOUR
    };
    private final Map<String, Account> accounts = new HashMap<>();
    private String account = "";
    private String session = "";
    private long generation;
    private Ticket pending;

    synchronized Ticket poll(String identity, String token, long now) {
        if (identity.isBlank() || token.isBlank()) {
            pause();
            return null;
        }
        if (!account.equals(identity) || !session.equals(token)) {
            generation++;
            pending = null;
            account = identity;
            session = token;
        }
        // Tracks at most 32 accounts. A new identity beyond that gets no tickets, and entries are
        // never removed here.
        if (!accounts.containsKey(identity) && accounts.size() >= 32) {
            return null;
        }
        Account state = accounts.computeIfAbsent(identity, key -> new Account());
        // Comparing now - next against zero, rather than now < next, keeps the check correct when
        // nanoTime values wrap.
        if (pending != null || token.equals(state.rejectedSession) || state.scheduled && now - state.next < 0) {
            return null;
        }
        // The next slot is booked at dispatch. A ticket later dropped by pause or a session change
        // leaves the account waiting a full hour.
        state.next = now + HOUR;
        state.scheduled = true;
        pending = new Ticket(identity, generation);
        return pending;
    }

    synchronized void complete(Ticket ticket, int status, long now) {
        if (pending != ticket || ticket.generation != generation) {
            return;
        }
        pending = null;
        Account state = accounts.get(ticket.account);
        if (status == 204) {
            state.failures = 0;
            state.next = now + HOUR;
        } else if (status == 401 || status == 403) {
            state.rejectedSession = session;
        } else if (status == 404 || status >= 400 && status < 500) {
            state.next = now + HOUR;
        } else {
            // Retry delays step through 1, 5 and 15 minutes, then an hour. After four failures the
            // index stays at the last entry and failures is capped at 4.
            state.next = now + RETRY[Math.min(state.failures++, RETRY.length - 1)];
            state.failures = Math.min(state.failures, RETRY.length);
        }
    }

    synchronized void pause() {
        if (!account.isEmpty() || pending != null) {
            generation++;
        }
        account = "";
        session = "";
        pending = null;
    }

    record Ticket(String account, long generation) {
    }

    private static final class Account {
        long next;
        boolean scheduled;
        int failures;
        String rejectedSession = "";
    }
}
