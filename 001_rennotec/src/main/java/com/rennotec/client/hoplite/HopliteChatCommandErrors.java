package com.rennotec.client.hoplite;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Detects the server's unknown-command error lines for one expected chat command. expect arms it
 * and cancel disarms it. accept checks each incoming line and sets failed once the error context
 * echoes the expected command.
 */
@Environment(EnvType.CLIENT)
final class HopliteChatCommandErrors {
    private static final String UNKNOWN_COMMAND = "Unknown or incomplete command. See below for error";
    private static final String HERE = "<--[HERE]";
    private String command = "";
    private boolean failed;

    void expect(String command) {
        this.command = command;
        this.failed = false;
    }

    void cancel() {
        this.command = "";
        this.failed = false;
    }

    boolean failed() {
        return failed;
    }

    /**
     * Returns true for an error heading or a matching context line, and false otherwise or when
     * nothing is expected. For example, with "party list" expected, "/party list<--[HERE]" loses
     * its slash and matches.
     */
    boolean accept(String raw, boolean unknownCommand, boolean commandContext) {
        if (command.isEmpty()) return false;
        String text = HoplitePartyState.normalize(raw);
        boolean heading = unknownCommand || text.equals(UNKNOWN_COMMAND);
        // Handles the heading and the context arriving in one line.
        if (text.startsWith(UNKNOWN_COMMAND + " ")) {
            text = text.substring(UNKNOWN_COMMAND.length()).trim();
        }
        if (text.startsWith("/")) text = text.substring(1);
        boolean matchesContext = text.equals(command + HERE) || text.equals(command + " " + HERE)
                || commandContext && (text.startsWith(command + "<--") || text.startsWith(command + " <--"));
        if (!matchesContext) return heading;
        failed = true;
        return true;
    }
}
