package com.rennotec;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 19: coordinates in a received system or player chat line come back clickable, running /wwp_add with them. */
class ChatCoordsStartTest {
    @Test
    void receivedCoordinatesRunWwpAdd() throws Exception {
        StartHarness.Session session = StartHarness.run("join sp Test", "tick",
                "receive Base at 100 64 -200 here", "chatfrom Steve meet me at 12 70 -40");
        assertTrue(session.printed("[chat] click 100 64 -200 runs /wwp_add 100 64 -200"), session.output());
        assertTrue(session.printed("[chat] click 12 70 -40 runs /wwp_add 12 70 -40"), session.output());
    }
}
