/*
 * Static helpers that run pointer hit-testing and cursor changes for the settings screen, reading
 * the screen's shared fields and its search state. Each hit test maps mouse coordinates using the
 * screen's contentScroll, contentTop and contentBottom. updatePointerCursor combines three of
 * these tests to choose a hand or an arrow cursor. The GLFW cursor handles are created lazily and
 * kept in static fields on SettingsScreen, so every screen instance shares them.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.GLFW26;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

import org.lwjgl.glfw.GLFW;

final class SettingsSearchInteractionCoordinator {

    private SettingsSearchInteractionCoordinator() {}

    static void recordSearchEntry(SettingsScreen screen, String label, String description) {
        // Entries are recorded only while the screen is in indexing mode and has an index page
        // set. During normal layout this call does nothing.
        if (screen.searchIndexingMode && screen.searchIndexPage != null) {
            screen.searchState.recordEntry(screen.searchIndexPage, screen.searchIndexSection, label, description);
        }
    }

    static SettingsSearchJumpTarget findSearchJumpTargetAt(SettingsScreen screen, int mouseX, int mouseY) {
        return screen.searchState.jumpTargetAt(mouseX, mouseY, screen.contentScroll, screen.contentTop, screen.contentBottom);
    }

    static SettingsSearchJumpTarget findSearchJumpTargetForRow(SettingsScreen screen, RowText row) {
        return screen.searchState.jumpTargetForRow(screen.page, row);
    }

    static void renderJumpHighlight(SettingsScreen screen, GuiGraphics guiGraphics) {
        if (SettingsAnimationRenderer.renderJumpHighlight(guiGraphics,
                screen.jumpHighlightUntilMs,
                screen.jumpHighlightBaseX,
                screen.jumpHighlightBaseY,
                screen.jumpHighlightW,
                screen.jumpHighlightH,
                screen.contentScroll,
                screen.contentTop,
                screen.contentBottom)) {
            // A true result from the renderer clears the highlight state, setting the deadline to
            // 0 and both base coordinates to -1.
            screen.jumpHighlightUntilMs = 0L;
            screen.jumpHighlightBaseX = -1;
            screen.jumpHighlightBaseY = -1;
        }
    }

    static SettingsHeader findClickableHeaderAt(SettingsScreen screen, int mouseX, int mouseY) {
        return SettingsContentLayout.clickableHeaderAt(screen.headers, screen.screenFont(),
                mouseX, mouseY, screen.contentScroll, screen.contentTop, screen.contentBottom, screen.panelLeft);
    }

    static RowActionTarget findRowActionTargetAt(SettingsScreen screen, int mouseX, int mouseY) {
        return SettingsContentLayout.rowActionTargetAt(screen.rowActionTargets,
                mouseX, mouseY, screen.contentScroll, screen.contentTop, screen.contentBottom);
    }

    static void updatePointerCursor(SettingsScreen screen, int mouseX, int mouseY) {
        Minecraft client = screen.minecraftClient();
        if (client == null || client.getWindow() == null) return;
        long window = client.getWindow().handle();
        // The hand cursor shows when any of the three clickable kinds is under the mouse. Headers
        // are checked first, and short-circuiting skips the later lookups once one hits.
        boolean pointer = findClickableHeaderAt(screen, mouseX, mouseY) != null
                || findSearchJumpTargetAt(screen, mouseX, mouseY) != null
                || findRowActionTargetAt(screen, mouseX, mouseY) != null;
        if (pointer) {
            // A handle of 0 means the cursor has not been created yet, so creation is retried on
            // later calls if it returned 0. The cursor is set only when a nonzero handle exists.
            if (SettingsScreen.handCursorHandle == 0L) {
                SettingsScreen.handCursorHandle = GLFW26.glfwCreateStandardCursor(GLFW.GLFW_HAND_CURSOR);
            }
            if (SettingsScreen.handCursorHandle != 0L) {
                GLFW26.glfwSetCursor(window, SettingsScreen.handCursorHandle);
            }
        } else {
            resetPointerCursor(screen);
        }
    }

    static void resetPointerCursor(SettingsScreen screen) {
        Minecraft client = screen.minecraftClient();
        if (client == null || client.getWindow() == null) return;
        long window = client.getWindow().handle();
        // The arrow cursor is created lazily in the same way and is shared through the same static
        // storage.
        if (SettingsScreen.arrowCursorHandle == 0L) {
            SettingsScreen.arrowCursorHandle = GLFW26.glfwCreateStandardCursor(GLFW.GLFW_ARROW_CURSOR);
        }
        GLFW26.glfwSetCursor(window, SettingsScreen.arrowCursorHandle);
    }
}
