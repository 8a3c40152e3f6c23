/*
 * Feeds chat lines to HopliteChatCommandErrors to check when a line is taken and when the expected
 * command is marked failed. A command is registered with expect; accept reports whether a line was
 * taken; failed gives the outcome. The cases show that the heading alone does not fail a command,
 * an echo of the expected command does, and a later expect or cancel clears an earlier failure.
 */
package com.rennotec.client.hoplite;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HopliteChatCommandErrorsTest {
    private static final String HEADING = "Unknown or incomplete command. See below for error";

    @Test
    void nothingIsTakenWhileNoCommandIsExpected() {
        // With no command expected, accept takes nothing, not even the error heading.
        assertFalse(new HopliteChatCommandErrors().accept(HEADING, true, false));
    }

    @Test
    void theHeadingIsTakenWithoutFailingTheCommand() {
        HopliteChatCommandErrors errors = new HopliteChatCommandErrors();
        errors.expect("pl 1");
        assertTrue(errors.accept(HEADING, false, false));
        // A following line that does not echo the command is taken as well, yet failed stays
        // false.
        assertTrue(errors.accept("Unbekannter Befehl", true, false));
        assertFalse(errors.failed());
    }

    @Test
    void theEchoOfTheExpectedCommandFailsIt() {
        HopliteChatCommandErrors errors = new HopliteChatCommandErrors();
        errors.expect("pl 1");
        assertTrue(errors.accept("/pl 1<--[HERE]", false, false));
        assertTrue(errors.failed());
    }

    @Test
    void headingAndEchoOnOneLineFailTheCommand() {
        HopliteChatCommandErrors errors = new HopliteChatCommandErrors();
        errors.expect("pl 1");
        assertTrue(errors.accept(HEADING + " pl 1 <--[HERE]", false, false));
        assertTrue(errors.failed());
    }

    @Test
    void aCutEchoCountsOnlyAsCommandContext() {
        HopliteChatCommandErrors errors = new HopliteChatCommandErrors();
        errors.expect("pl 1");
        // An echo cut off before the full marker is not taken while the third argument is false;
        // with it true, the same text is taken and fails the command.
        assertFalse(errors.accept("pl 1<--[HE", false, false));
        assertFalse(errors.failed());
        assertTrue(errors.accept("pl 1<--[HE", false, true));
        assertTrue(errors.failed());
    }

    @Test
    void expectAndCancelClearAnEarlierFailure() {
        HopliteChatCommandErrors errors = new HopliteChatCommandErrors();
        errors.expect("pl 1");
        errors.accept("pl 1<--[HERE]", false, false);
        // Expecting a new command clears the failure left by the previous one.
        errors.expect("pl 2");
        assertFalse(errors.failed());
        errors.accept("pl 2<--[HERE]", false, false);
        errors.cancel();
        assertFalse(errors.failed());
        // After cancel nothing is expected, so even a matching echo is no longer taken.
        assertFalse(errors.accept("pl 2<--[HERE]", false, false));
    }
}
