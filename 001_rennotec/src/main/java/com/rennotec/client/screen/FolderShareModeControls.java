/*
 * Adds two side-by-side mode cards, Send and Share, to a modal host, splitting the width around a
 * 6px gap. Which card looks selected is fixed when the cards are built from `sharing`, so the host
 * has to rebuild the cards for a change to show. Both cards take the same enabled flag, and
 * shareEnabled only changes the Share card's description.
 */
package com.rennotec.client.screen;

import java.util.function.Consumer;

import net.minecraft.resources.Identifier;

final class FolderShareModeControls {
    private FolderShareModeControls() {}

    static void build(ScaledModalScreen host, int x, int y, int width, Identifier sendIcon, Identifier shareIcon,
                      boolean sharing, boolean enabled, boolean shareEnabled, Consumer<Boolean> selectSharing) {
        int gap = 6;
        int cardWidth = (width - gap) / 2;
        FolderShareModeButton send = new FolderShareModeButton(x, y, cardWidth, 54,
                "Send", "Send once to selected players", sendIcon,
                () -> !sharing, () -> selectSharing.accept(false));
        send.active = enabled;
        host.addModalWidget(send);

        // The Share card takes the remaining width, so odd widths still fill the row. For example,
        // width 101 gives cardWidth 47 for Send and 48 for Share.
        FolderShareModeButton share = new FolderShareModeButton(x + cardWidth + gap, y, width - cardWidth - gap, 54,
                "Share", shareEnabled ? "Keep it shared and sync changes" : "Live sync \u00b7 Patreon membership",
                shareIcon, () -> sharing, () -> selectSharing.accept(true));
        share.active = enabled;
        host.addModalWidget(share);
    }
}
