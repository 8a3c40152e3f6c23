/*
 * Drives one chat-list scan at a time through static state. start sends "fl N" or "pl N", system
 * hands each incoming line to a HopliteChatListParser, and finish reports the result and clears
 * the state. Each requested page gets five seconds before tick ends the scan. A friends scan may
 * preempt a running party scan, and finish restarts that party scan once the friends scan is over.
 */
package com.rennotec.client.hoplite;

import java.util.List;

import net.minecraft.client.Minecraft;

final class HopliteChatListScan {
    private static HopliteChatListParser parser;
    private static Runnable done;
    private static long deadline;
    private static boolean resumePartyAfterFriends;

    private HopliteChatListScan() {}

    static boolean startFriends(Runnable onComplete) {
        if (parser != null && parser.kind() == HopliteChatListParser.Kind.PARTY) {
            // The party scan is dropped without reporting its status.
            finish(false, false);
            resumePartyAfterFriends = true;
        }
        return start(HopliteChatListParser.Kind.FRIENDS, onComplete);
    }
    static boolean startParty() { return start(HopliteChatListParser.Kind.PARTY, null); }

    private static boolean start(HopliteChatListParser.Kind kind, Runnable onComplete) {
        Minecraft minecraft = Minecraft.getInstance();
        // Refuses while another scan runs, while the integration is inactive, or with no server
        // connection.
        if (parser != null || !HoplitePartyIntegration.active() || minecraft.getConnection() == null) return false;
        parser = new HopliteChatListParser(kind);
        done = onComplete;
        deadline = System.currentTimeMillis() + 5_000L;
        sendCurrentPage(minecraft);
        return true;
    }

    /**
     * Returns true when the line was taken by the scan.
     */
    static boolean system(String raw) {
        HopliteChatListParser current = parser;
        if (current == null) return false;
        String line = HoplitePartyState.normalize(raw);
        if (current.kind() == HopliteChatListParser.Kind.PARTY
                && line.equals("You are not in a party!")) {
            HoplitePartyIntegration.roster(List.of());
            finish(true, true);
            return true;
        }
        if (!current.accept(line)) return false;
        // Lines in the middle of a page are consumed while the scan waits for the footer.
        if (!current.pageFinished()) return true;
        if (current.complete()) {
            if (current.kind() == HopliteChatListParser.Kind.FRIENDS) HoplitePartyIntegration.observeFriends(current.onlineFriends(), true);
            else HoplitePartyIntegration.roster(current.partyMembers());
            finish(true, true);
            return true;
        }
        // The last page ended short of the expected count, so the scan fails.
        if (!current.hasNextPage()) {
            finish(false, true);
            return true;
        }
        current.nextPage();
        // Each new page restarts the five-second window.
        deadline = System.currentTimeMillis() + 5_000L;
        sendCurrentPage(Minecraft.getInstance());
        return true;
    }

    static void tick(Minecraft minecraft) {
        if (parser == null) return;
        // Deactivation ends the scan without reporting anything; a timeout reports a failed party
        // scan.
        if (!HoplitePartyIntegration.active()) finish(false, false);
        else if (System.currentTimeMillis() >= deadline) finish(false, true);
    }

    /**
     * Cancelling a friends scan that preempted a party scan still restarts the party scan, because
     * finish does that; cancelParty clears the flag first.
     */
    static void cancel() { finish(false, false); }
    static void cancelParty() {
        resumePartyAfterFriends = false;
        if (parser != null && parser.kind() == HopliteChatListParser.Kind.PARTY) finish(false, false);
    }

    private static void sendCurrentPage(Minecraft minecraft) {
        if (parser == null || minecraft.getConnection() == null) return;
        String command = parser.kind() == HopliteChatListParser.Kind.FRIENDS ? "fl " : "pl ";
        minecraft.getConnection().sendCommand(command + parser.requestedPage());
    }

    private static void finish(boolean friendsSuccess, boolean schedulePartyStatus) {
        if (parser == null) return;
        boolean party = parser.kind() == HopliteChatListParser.Kind.PARTY;
        // A party scan interrupted by a friends scan is restarted once the friends scan ends
        boolean resumeParty = resumePartyAfterFriends
                && parser.kind() == HopliteChatListParser.Kind.FRIENDS;
        // State is cleared before the callback and the restart, so startParty sees no running
        // scan; the callback runs later on the client thread through execute.
        Runnable callback = done; parser = null; done = null;
        if (resumeParty) resumePartyAfterFriends = false;
        if (callback != null) Minecraft.getInstance().execute(callback);
        if (party && schedulePartyStatus) HoplitePartyIntegration.partyScanFinished(friendsSuccess);
        if (resumeParty) startParty();
    }
}
