package com.rennotec.client.sharing;

import backend.SharingBackendServer;
import com.rennotec.StartHarness;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.awt.image.BufferedImage;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Player (paid, set by the test) sends a waypoint from the list's Send button to Bob, a second
 * game, whose row shows his face from the skin service; Bob opens the inbox with the invitation button and
 * accepts. Player is the StartHarness session, Bob a second process, both against one backend.
 */
class SharingSendStartTest {
    private static SharingBackendServer backend;
    private static StartHarness.Session sender;
    private static String receiver;
    private static Path receiverWorld;

    @BeforeAll
    static void sendAndAccept() throws Exception {
        backend = SharingStart.backend();
        backend.setPaid("Player", true);
        try (SharingStart.Player bob = new SharingStart.Player(backend, "Bob")) {
            bob.play(SharingStart.WINDOW, SharingStart.JOIN, "wait 3");
            sender = StartHarness.run(SharingStart.WINDOW, SharingStart.JOIN, "wait 3",
                    "key key.rennotec.open_menu tap", "tick 3", "press Create Waypoint", "tick 3",
                    "key key.rennotec.open_menu tap", "tick 3", "press Send", "wait 2", "press Refresh", "wait 2",
                    "screen", "frame share.png", "press Bob", "tick 2", "press Send", "wait 2", "screen");
            // The invitation button sits at the list's top right once an invitation is there.
            bob.play("key key.rennotec.open_menu tap", "wait 2", "click 152 47", "wait 2", "screen",
                    "press Accept", "wait 2", "screen");
            receiver = bob.output();
            receiverWorld = bob.gameDir.resolve("rennotec/Worlds/Servers/play.test_25565/minecraft_overworld.json");
            bob.close();
        }
    }

    @AfterAll
    static void stop() throws Exception {
        backend.close();
    }

    @Test
    void sendOpensTheShareScreenAndTheInvitationButtonTheInbox() {
        assertTrue(sender.printedContaining("[start] text: Send Waypoint @"), sender.output());
        assertTrue(receiver.contains("[start] text: Sharing Requests @"), receiver);
    }

    @Test
    void theRowShowsTheFaceFromTheSkinService() throws Exception {
        BufferedImage frame = ImageIO.read(sender.file("share.png").toFile());
        BufferedImage skin = ImageIO.read(URI.create(SharingStart.origin(backend) + "/skin/Bob").toURL());
        // Bob's 12x12 face is at 124 105; its middle pixel shows the hat layer at 44 12 of the skin.
        assertEquals(Integer.toHexString(skin.getRGB(44, 12)), Integer.toHexString(frame.getRGB(130, 111)));
    }

    @Test
    void theOneTimeSendReachesTheReceiver() {
        assertTrue(sender.printedContaining("[start] text: Bob @"), sender.output());
        assertTrue(receiver.contains("[start] text: Player sent you waypoints @"), receiver);
    }

    @Test
    void acceptingInTheInboxAddsTheWaypoints() throws Exception {
        assertTrue(receiver.contains("[start] text: Invitation accepted. @"), receiver);
        assertTrue(Files.readString(receiverWorld).contains("\"shared-once-"), receiver);
    }
}
