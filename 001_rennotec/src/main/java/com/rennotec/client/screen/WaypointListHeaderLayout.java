/*
 * Lays out the list's header row: back button, folder toggle, add-waypoint button, search box,
 * dimension button and, during the toggle pass, an invitation button. initial() derives the
 * starting widths from the list width and UI scale, shrinking the dimension button before the
 * search box. applyToggleLayout() moves existing widgets when buttons are shown or hidden, taking
 * the space from the search box, and in large compact mode also from the dimension button. Both
 * clamp the search box to its floor, so on very narrow lists the row can run past listWidth.
 */
package com.rennotec.client.screen;

import com.rennotec.client.UiScale;

import net.minecraft.client.gui.components.AbstractWidget;

final class WaypointListHeaderLayout {
    private WaypointListHeaderLayout() {
    }

    static Initial initial(boolean compact, boolean largeCompact, float uiScale, int listWidth) {
        int dimBtnW = UiScale.s(compact ? 112 : 124, uiScale, largeCompact ? 100 : 92);
        int dimBtnH = UiScale.s(20, uiScale, 14);
        int dimGap = largeCompact ? UiScale.s(4, uiScale, 3) : UiScale.s(6, uiScale, 3);
        int minSearchW = UiScale.s(largeCompact ? 32 : compact ? 86 : 96, uiScale, largeCompact ? 24 : 64);
        int minDimW = UiScale.s(largeCompact ? 76 : compact ? 92 : 98, uiScale, largeCompact ? 70 : 64);
        int minSearchFloor = largeCompact ? UiScale.s(18, uiScale, 14) : 40;

        // Back, folder toggle and add-waypoint are square, each as wide as the row height and each
        // followed by the same gap.
        int backW = dimBtnH;
        int backGap = dimGap;
        int folderToggleW = dimBtnH;
        int folderToggleGap = dimGap;
        int addWaypointW = dimBtnH;
        int addWaypointGap = dimGap;
        // The add-waypoint width and its gap come out of the dimension button's base width, with
        // minDimW as the lower bound.
        int dimW = Math.max(minDimW, dimBtnW - addWaypointW - addWaypointGap);
        int searchW = listWidth - backW - backGap - folderToggleW - folderToggleGap - addWaypointW - addWaypointGap - dimW - dimGap;
        // Shrinking happens in two stages: first the dimension button gives up width down to
        // minDimW to reach minSearchW, then down to a hard minimum to reach minSearchFloor. For
        // example, search 80 against minSearchW 96, with dimW 110 and minDimW 98, shrinks dimW by
        // 12 to 98, and search becomes 92.
        if (searchW < minSearchW) {
            int deficit = minSearchW - searchW;
            int reduceDim = Math.min(deficit, Math.max(0, dimW - minDimW));
            dimW -= reduceDim;
            searchW = listWidth - backW - backGap - folderToggleW - folderToggleGap - addWaypointW - addWaypointGap - dimW - dimGap;
        }
        if (searchW < minSearchFloor) {
            int deficit = minSearchFloor - searchW;
            int hardMinDimW = UiScale.s(60, uiScale, 60);
            int reduceDim = Math.min(deficit, Math.max(0, dimW - hardMinDimW));
            dimW -= reduceDim;
            searchW = listWidth - backW - backGap - folderToggleW - folderToggleGap - addWaypointW - addWaypointGap - dimW - dimGap;
        }
        searchW = Math.max(minSearchFloor, searchW);
        return new Initial(dimBtnH, dimGap, dimW, backW, backGap, folderToggleW, folderToggleGap,
            addWaypointW, addWaypointGap, searchW);
    }

    static void applyToggleLayout(
        AbstractWidget backButton,
        AbstractWidget searchBox,
        AbstractWidget dimensionButton,
        AbstractWidget folderToggleButton,
        AbstractWidget addWaypointButton,
        AbstractWidget invitationButton,
        int listLeft,
        int listWidth,
        float uiScale,
        int baseDimensionWidth,
        boolean showBack,
        boolean showFolderToggle,
        boolean showInvitations,
        boolean largeCompact
    ) {
        // All six widgets must exist; otherwise the layout is left untouched.
        if (backButton == null || searchBox == null || dimensionButton == null || folderToggleButton == null || addWaypointButton == null || invitationButton == null) {
            return;
        }

        int dimGap = largeCompact ? UiScale.s(4, uiScale, 3) : UiScale.s(6, uiScale, 3);
        int backW = backButton.getWidth();
        int backGap = dimGap;
        int folderToggleW = folderToggleButton.getWidth();
        int folderToggleGap = dimGap;
        int addWaypointW = addWaypointButton.getWidth();
        int addWaypointGap = dimGap;
        // When invitations are shown, that button's width plus a gap is taken from the dimension
        // button, which still keeps its hard minimum, rather than from the search box.
        int inboxExtra = showInvitations ? invitationButton.getWidth() + dimGap : 0;
        int dimW = Math.max(UiScale.s(60, uiScale, 60), baseDimensionWidth - inboxExtra);
        // Hidden back or folder buttons take up no width, so the add-waypoint button and the
        // search box slide left into the freed space.
        int backExtra = showBack ? backW + backGap : 0;
        int folderExtra = showFolderToggle ? folderToggleW + folderToggleGap : 0;
        backButton.visible = showBack;
        folderToggleButton.setX(listLeft + backExtra);
        int addWaypointX = listLeft + backExtra + folderExtra;
        addWaypointButton.setX(addWaypointX);
        int searchX = addWaypointX + addWaypointW + addWaypointGap;
        int searchW = listWidth - backExtra - folderExtra - addWaypointW - addWaypointGap - dimW - dimGap - inboxExtra;
        int minSearchFloor = largeCompact ? UiScale.s(18, uiScale, 14) : 40;
        // Only large compact mode shrinks the dimension button further to keep the search floor;
        // otherwise the search width is simply raised to 40.
        if (searchW < minSearchFloor && largeCompact) {
            int hardMinDimW = UiScale.s(60, uiScale, 60);
            int reduceDim = Math.min(minSearchFloor - searchW, Math.max(0, dimW - hardMinDimW));
            dimW -= reduceDim;
            dimensionButton.setWidth(dimW);
            searchW = listWidth - backExtra - folderExtra - addWaypointW - addWaypointGap - dimW - dimGap - inboxExtra;
        }
        searchW = Math.max(minSearchFloor, searchW);
        SearchEditBoxFactory.setBounds(searchBox, searchX, searchBox.getY(), searchW, searchBox.getHeight());
        dimensionButton.setX(searchX + searchW + dimGap);
        dimensionButton.setWidth(dimW);
        // The invitation button is pinned to the list's right edge whether or not it is shown.
        invitationButton.setX(listLeft + listWidth - invitationButton.getWidth());
        invitationButton.visible = showInvitations;
    }

    record Initial(
        int buttonHeight,
        int gap,
        int dimensionWidth,
        int backWidth,
        int backGap,
        int folderToggleWidth,
        int folderToggleGap,
        int addWaypointWidth,
        int addWaypointGap,
        int searchWidth
    ) {
    }
}
