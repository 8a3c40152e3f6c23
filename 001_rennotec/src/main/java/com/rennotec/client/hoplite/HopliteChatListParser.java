/*
 * Parses the chat lines a server sends in reply to a paged friends or party list command, with one
 * parser per scan. Each system line goes to accept: a matching header starts reading a page, entry
 * lines add names, and a footer naming the requested page ends it. The caller then asks complete
 * and hasNextPage, and calls nextPage before requesting the next page. Names from earlier pages
 * are kept, keyed by lower-case username, so repeats merge.
 */
package com.rennotec.client.hoplite;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class HopliteChatListParser {
    enum Kind { FRIENDS, PARTY }

    private static final Pattern FRIEND_HEADER =
            Pattern.compile("^Friend List \\((\\d+)/(\\d+) Online\\)$");
    private static final Pattern PARTY_HEADER =
            Pattern.compile("^Party Members \\((\\d+)/(\\d+) Online\\)$");
    /**
     * Group 1 is the shortest prefix before one or more trailing parenthesised tags, e.g. "Steve
     * (Leader) (Online)" gives "Steve" and " (Leader) (Online)".
     */
    private static final Pattern ENTRY =
            Pattern.compile("^(.+?)((?: \\([^()]+\\))+)$");
    /**
     * Finds footers written as "Page (2/5)" or "Page: 2/5", alone or between "| " separators;
     * group 1 is the page and group 2 the page count.
     */
    private static final Pattern PAGE =
            Pattern.compile("(?:^|\\| )Page(?: \\(|: )(\\d+)/(\\d+)\\)?(?: \\||$)");

    private final Kind kind; private final Set<String> onlineFriends = new LinkedHashSet<>();
    private final Map<String, HoplitePartyState.Member> partyMembers = new LinkedHashMap<>();
    private int requestedPage = 1;
    /**
     * The counts stay -1 until a header is read.
     */
    private int onlineCount = -1;
    private int totalCount = -1;
    private int totalPages = -1;
    private boolean readingPage;
    private boolean pageFinished;

    HopliteChatListParser(Kind kind) {
        this.kind = kind;
    }

    Kind kind() { return kind; }
    int requestedPage() { return requestedPage; }
    boolean pageFinished() { return pageFinished; }

    /**
     * Returns true when the line belongs to the list and was consumed; lines before a header are
     * never consumed.
     */
    boolean accept(String raw) {
        String line = HoplitePartyState.normalize(raw);
        Matcher header = (kind == Kind.FRIENDS ? FRIEND_HEADER : PARTY_HEADER).matcher(line);
        if (header.matches()) {
            onlineCount = Integer.parseInt(header.group(1));
            totalCount = Integer.parseInt(header.group(2));
            readingPage = true;
            // A header reopens reading without clearing entries gathered so far.
            pageFinished = false;
            return true;
        }
        if (!readingPage) return false;

        Matcher page = PAGE.matcher(line);
        // A footer for a different page number does not end the page, and is not read as an entry.
        if (page.find()) {
            if (Integer.parseInt(page.group(1)) != requestedPage) return true;
            totalPages = Integer.parseInt(page.group(2));
            readingPage = false;
            pageFinished = true;
            return true;
        }

        Matcher entry = ENTRY.matcher(line);
        if (entry.matches()) {
            String username = HoplitePartyState.username(entry.group(1));
            // An entry whose username part is empty is rejected at once, without trying the
            // bare-name fallback below.
            if (username.isEmpty()) return false;
            String status = entry.group(2);
            String key = username.toLowerCase(Locale.ROOT);
            if (kind == Kind.FRIENDS) {
                // Friends are collected only when online; any entry lacking "(Offline)" counts as
                // online.
                if (!status.contains("(Offline)")) onlineFriends.add(key);
            } else {
                partyMembers.put(key, new HoplitePartyState.Member(username,
                        status.contains("(Leader)"), !status.contains("(Offline)")));
            }
            return true;
        }
        // Party lists may also show bare member names without status suffixes
        if (kind == Kind.PARTY) {
            String username = HoplitePartyState.username(line);
            if (!username.isEmpty()) {
                String key = username.toLowerCase(Locale.ROOT);
                partyMembers.put(key, new HoplitePartyState.Member(username, false));
                return true;
            }
        }
        return false;
    }

    boolean complete() {
        // Friends compare with the online count and party lists with the total: after "Friend List
        // (3/10 Online)" three distinct online friends suffice, while "Party Members (2/4 Online)"
        // needs four members.
        if (!pageFinished || totalPages < 1) return false;
        int parsed = kind == Kind.FRIENDS ? onlineFriends.size() : partyMembers.size();
        int expected = kind == Kind.FRIENDS ? onlineCount : totalCount;
        return parsed >= Math.max(0, expected);
    }

    boolean hasNextPage() {
        return pageFinished && requestedPage < totalPages;
    }

    void nextPage() {
        requestedPage++;
        pageFinished = false;
        // Reading stays off until the next header, so lines between pages are not taken as
        // entries.
        readingPage = false;
    }

    /**
     * Set.copyOf gives an unmodifiable snapshot; the member list keeps first-seen order.
     */
    Set<String> onlineFriends() { return Set.copyOf(onlineFriends); }
    List<HoplitePartyState.Member> partyMembers() { return new ArrayList<>(partyMembers.values()); }
}
