/*
 * Feeds the lines of a friends or party list, as they appear in chat, to HopliteChatListParser one
 * at a time. The parser takes lines once a header with the online and total counts has been seen
 * and collects names until a page footer. It then decides whether the list is complete or a
 * further page must be requested. The party kind also keeps leader and online flags for each
 * member.
 */
package com.rennotec.client.hoplite;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static com.rennotec.client.hoplite.HopliteChatListParser.Kind.FRIENDS;
import static com.rennotec.client.hoplite.HopliteChatListParser.Kind.PARTY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HopliteChatListParserTest {
    @Test
    void linesBeforeTheHeaderAreLeftToChat() {
        HopliteChatListParser parser = new HopliteChatListParser(FRIENDS);
        // No header has been seen yet, so the line is not taken.
        assertFalse(parser.accept("Steve (Online)"));
    }

    @Test
    void friendsListKeepsOnlineNamesAndIsCompleteAtTheOnlineCount() {
        HopliteChatListParser parser = new HopliteChatListParser(FRIENDS);
        // The header says two of five are online; the list counts as complete once two online
        // names are read, even though the footer shows page one of three.
        assertTrue(parser.accept("Friend List (2/5 Online)"));
        assertTrue(parser.accept("[VIP] Steve (Online)"));
        assertTrue(parser.accept("Alex (Offline)"));
        // The colour code and the bracketed tag are removed, names are kept in lower case, and
        // Alex is left out as offline.
        assertTrue(parser.accept("§aBob (Online)"));
        assertTrue(parser.accept("Page: 1/3"));
        assertTrue(parser.complete());
        assertEquals(Set.of("steve", "bob"), parser.onlineFriends());
    }

    @Test
    void partyListReadsLeaderAndOnlineFromTheStatusAndTakesBareNames() {
        HopliteChatListParser parser = new HopliteChatListParser(PARTY);
        parser.accept("Party Members (2/3 Online)");
        // Member holds name, leader and online; a bare name with no status is expected as not
        // leader with a null online flag.
        assertTrue(parser.accept("Steve (Leader) (Online)"));
        assertTrue(parser.accept("Alex (Offline)"));
        assertTrue(parser.accept("Bob"));
        assertTrue(parser.accept("Page: 1/1"));
        assertTrue(parser.complete());
        assertEquals(List.of(
                new HoplitePartyState.Member("Steve", true, true),
                new HoplitePartyState.Member("Alex", false, false),
                new HoplitePartyState.Member("Bob", false, null)), parser.partyMembers());
    }

    @Test
    void aFooterOfAnotherPageNeitherEndsThePageNorCountsAsAMember() {
        HopliteChatListParser parser = new HopliteChatListParser(PARTY);
        parser.accept("Party Members (1/1 Online)");
        // The footer names page two rather than the page being read, so the page stays unfinished
        // and no member is added.
        assertTrue(parser.accept("Page (2/2)"));
        assertFalse(parser.pageFinished());
        assertTrue(parser.partyMembers().isEmpty());
    }

    @Test
    void tooFewNamesAskForTheNextPageWhichNeedsItsOwnHeader() {
        HopliteChatListParser parser = new HopliteChatListParser(FRIENDS);
        parser.accept("Friend List (2/2 Online)");
        parser.accept("Steve (Online)");
        // One online name against a count of two, with a footer showing page one of two, leaves
        // the list incomplete and asks for another page.
        assertTrue(parser.accept("« | Page (1/2) | »"));
        assertFalse(parser.complete());
        assertTrue(parser.hasNextPage());

        // After nextPage the requested page is two and a header is needed again, which is why Alex
        // is refused until the header arrives.
        parser.nextPage();
        assertEquals(2, parser.requestedPage());
        assertFalse(parser.accept("Alex (Online)"));
        parser.accept("Friend List (2/2 Online)");
        parser.accept("Alex (Online)");
        parser.accept("Page (2/2) | »");
        // The second online name reaches the count and the footer shows the last page, so no
        // further page is wanted.
        assertTrue(parser.complete());
        assertFalse(parser.hasNextPage());
    }
}
