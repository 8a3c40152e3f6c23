package com.rennotec;

import com.rennotec.client.ChatCoordinateService;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import org.junit.jupiter.api.Test;

import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Coordinates in a received system or player chat line come back clickable, running /wwp_add with them. */
class ChatCoordsStartTest {
    @Test
    void receivedCoordinatesRunWwpAdd() throws Exception {
        StartHarness.Session session = StartHarness.run("join sp Test", "tick",
                "receive Base at 100 64 -200 here", "chatfrom Steve meet me at 12 70 -40");
        assertTrue(session.printed("[chat] click 100 64 -200 runs /wwp_add 100 64 -200"), session.output());
        assertTrue(session.printed("[chat] click 12 70 -40 runs /wwp_add 12 70 -40"), session.output());
    }

    /** The coordinates are found in the text without § codes; the clickable piece is the same characters of the raw text. */
    @Test
    void theClickablePieceIsExactlyTheCoordinatesAmongColourCodes() {
        Component message = ChatCoordinateService.withClickableCoordinates(
                Component.literal("  Base at §e-300 72 415§r, come quick"), "wwp_add");
        StringBuilder clickable = new StringBuilder();
        message.visit((style, text) -> {
            if (style.getClickEvent() != null) clickable.append(text);
            return Optional.empty();
        }, Style.EMPTY);
        assertEquals("-300 72 415", clickable.toString());
    }
}
