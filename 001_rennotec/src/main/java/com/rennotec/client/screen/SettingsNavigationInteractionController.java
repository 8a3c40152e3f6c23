/*
 * Turns left-button mouse input on the settings screen into navigation. A press first tries row
 * actions, search jump targets and clickable headers, which act at once. A press on a sidebar row
 * or tab pill only records the pill group and index on the screen. A drag moves that recorded
 * index to the pill of the same group under the cursor, and the release clears the record and
 * opens the page of the pill under the cursor. So handlePillDrag and handlePillRelease return
 * false unless handleNavigationClick has first set pillPressGroup to something other than NONE.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.SdlInputCompat;

import java.util.List;

import net.minecraft.client.input.MouseButtonEvent;

final class SettingsNavigationInteractionController {
   private SettingsNavigationInteractionController() {
   }

   /**
    * Returns true when the press was consumed. Checks run in a fixed priority order: row actions,
    * search jump targets, header links, sidebar rows, primary tabs, then secondary tabs. The first
    * hit wins, so a row action over a pill takes the click. Each immediate action cancels keybind
    * capture before running.
    */
   static boolean handleNavigationClick(SettingsScreen screen, MouseButtonEvent scaled) {
      // Only button 0, as reported by legacyMouseButton, is handled; any other button returns
      // false so the caller can route it elsewhere.
      if (SdlInputCompat.legacyMouseButton(scaled) != 0) {
         return false;
      }
      RowActionTarget rowActionTarget = SettingsSearchInteractionCoordinator.findRowActionTargetAt(
         screen,
         (int)scaled.x(),
         (int)scaled.y()
      );
      if (rowActionTarget != null && rowActionTarget.action() != null) {
         SettingsKeybindCaptureController.cancel(screen, false);
         rowActionTarget.action().run();
         return true;
      }
      SettingsSearchJumpTarget searchTarget = SettingsSearchInteractionCoordinator.findSearchJumpTargetAt(
         screen,
         (int)scaled.x(),
         (int)scaled.y()
      );
      if (searchTarget != null) {
         SettingsKeybindCaptureController.cancel(screen, false);
         // Only page, section and label come from the jump target; the entry's last two fields are
         // filled with an empty string and 0.
         SettingsSearchCoordinator.openResult(screen, new SettingsSearchEntry(searchTarget.page(), searchTarget.section(), searchTarget.label(), "", 0));
         return true;
      }

      SettingsHeader headerLink = SettingsSearchInteractionCoordinator.findClickableHeaderAt(screen, (int)scaled.x(), (int)scaled.y());
      if (headerLink != null && headerLink.targetPage() != null) {
         SettingsKeybindCaptureController.cancel(screen, false);
         SettingsSearchCoordinator.clearAndOpenPage(screen, headerLink.targetPage());
         return true;
      }

      if (handleSidebarClick(screen, scaled)) {
         return true;
      }
      if (handleTabStripClick(screen, scaled, screen.tabStripRows, SettingsPillGroup.PRIMARY_TAB)) {
         return true;
      }
      return handleTabStripClick(screen, scaled, screen.secondaryTabStripRows, SettingsPillGroup.SECONDARY_TAB);
   }

   /**
    * Uses an inclusive hit test on every edge, so a row at x 10 with width 100 still takes a click
    * at x 110. Only the press is recorded here, and navigation waits for the release. Open
    * dropdowns and the templates context menu are closed first.
    */
   private static boolean handleSidebarClick(SettingsScreen screen, MouseButtonEvent scaled) {
      for (int i = 0; i < screen.sidebarRows.size(); i++) {
         SettingsSidebarRow row = screen.sidebarRows.get(i);
         if (scaled.x() >= row.x && scaled.x() <= row.x + row.w && scaled.y() >= row.y && scaled.y() <= row.y + row.h) {
            UiDropdown.closeAnyMenu();
            SettingsTemplatesPage.closeContextMenu(screen);
            SettingsKeybindCaptureController.cancel(screen, false);
            screen.pillPressGroup = SettingsPillGroup.SIDEBAR;
            screen.pillPressHoverIdx = i;
            return true;
         }
      }
      return false;
   }

   /**
    * Same inclusive hit test and press recording as the sidebar, for whichever row list and pill
    * group is passed; the stored index refers to that list.
    */
   private static boolean handleTabStripClick(
      SettingsScreen screen,
      MouseButtonEvent scaled,
      List<SettingsTabStripRow> rows,
      SettingsPillGroup group
   ) {
      for (int i = 0; i < rows.size(); i++) {
         SettingsTabStripRow tab = rows.get(i);
         if (scaled.x() >= tab.x && scaled.x() <= tab.x + tab.w && scaled.y() >= tab.y && scaled.y() <= tab.y + tab.h) {
            UiDropdown.closeAnyMenu();
            SettingsTemplatesPage.closeContextMenu(screen);
            SettingsKeybindCaptureController.cancel(screen, false);
            screen.pillPressGroup = group;
            screen.pillPressHoverIdx = i;
            return true;
         }
      }
      return false;
   }

   /**
    * Clears the press state before anything else, so each press yields at most one release.
    * Navigation uses the row under the cursor at release, not the stored index, which is only
    * range-checked. Releasing outside every pill of the group opens nothing but still returns
    * true.
    */
   static boolean handlePillRelease(SettingsScreen screen, MouseButtonEvent scaled) {
      if (SdlInputCompat.legacyMouseButton(scaled) != 0 || screen.pillPressGroup == SettingsPillGroup.NONE) {
         return false;
      }
      SettingsPillGroup group = screen.pillPressGroup;
      int idx = screen.pillPressHoverIdx;
      screen.pillPressGroup = SettingsPillGroup.NONE;
      screen.pillPressHoverIdx = -1;
      if (group == SettingsPillGroup.SIDEBAR && idx >= 0 && idx < screen.sidebarRows.size()) {
         int hit = SettingsNavigationModel.sidebarIndexAt(screen.sidebarRows, scaled.x(), scaled.y());
         if (hit >= 0) {
            SettingsSidebarRow row = screen.sidebarRows.get(hit);
            if (row.extension != null) {
               SettingsExtensions.open(screen, row.extension);
               return true;
            }
            // Outside search, clicking the sidebar entry already shown does nothing. The one
            // exception is the presets entry while forceComposerStylist is set, which still
            // reopens.
            if (!screen.isSearchActive() && SettingsNavigationModel.sidebarOf(screen.page) == row.page) {
               if (row.page != SettingsScreen.Page.WAYPOINTS_LABEL_STYLIST || !screen.forceComposerStylist) {
                  return true;
               }
            }

            // Opening the Data section from the sidebar always starts at sub-tab 0.
            if (row.page == SettingsScreen.Page.IMPORT) {
               screen.importSubTab = 0;
            }

            SettingsScreen.Page target = row.page;
            // A WAYPOINTS row opens the DEFAULTS page rather than WAYPOINTS itself.
            if (target == SettingsScreen.Page.WAYPOINTS) {
               target = SettingsScreen.Page.DEFAULTS;
            } else if (target == SettingsScreen.Page.HOPLITE) {
               target = SettingsScreen.Page.HOPLITE;
            }
            SettingsSearchCoordinator.clearAndOpenPage(screen, target);
         }
         return true;
      }
      if (group == SettingsPillGroup.PRIMARY_TAB && idx >= 0 && idx < screen.tabStripRows.size()) {
         int hit = SettingsNavigationModel.tabStripIndexAt(screen.tabStripRows, scaled.x(), scaled.y());
         if (hit >= 0) {
            SettingsTabStripRow tab = screen.tabStripRows.get(hit);
            // Import tabs share one target page and differ only by subTab. So a reopen happens
            // when the sub-tab, the page or the search state differs, and importSubTab is stored
            // before that reopen. Clicking the current import tab outside search only rewrites the
            // same sub-tab.
            if (tab.target == SettingsScreen.Page.IMPORT) {
               boolean changed = screen.importSubTab != tab.subTab || screen.page != SettingsScreen.Page.IMPORT || screen.isSearchActive();
               screen.importSubTab = tab.subTab;
               if (changed) {
                  SettingsSearchCoordinator.clearAndOpenPage(screen, SettingsScreen.Page.IMPORT);
               }
            } else if (screen.isSearchActive() || screen.page != tab.target) {
               SettingsSearchCoordinator.clearAndOpenPage(screen, tab.target);
            }
         }
         return true;
      }
      if (group == SettingsPillGroup.SECONDARY_TAB && idx >= 0 && idx < screen.secondaryTabStripRows.size()) {
         int hit = SettingsNavigationModel.tabStripIndexAt(screen.secondaryTabStripRows, scaled.x(), scaled.y());
         if (hit >= 0) {
            SettingsTabStripRow tab = screen.secondaryTabStripRows.get(hit);
            if (screen.isSearchActive() || screen.page != tab.target) {
               SettingsSearchCoordinator.clearAndOpenPage(screen, tab.target);
            }
         }
         return true;
      }
      // A recorded group whose index is out of range for its list also ends here, with the press
      // cleared and the event consumed.
      return true;
   }

   /**
    * While a press is held, the hover index follows the cursor across pills of the pressed group
    * only. If the cursor leaves them, the last index is kept rather than set to -1.
    */
   static boolean handlePillDrag(SettingsScreen screen, MouseButtonEvent scaled) {
      if (SdlInputCompat.legacyMouseButton(scaled) != 0 || screen.pillPressGroup == SettingsPillGroup.NONE) {
         return false;
      }
      int hit = -1;
      if (screen.pillPressGroup == SettingsPillGroup.SIDEBAR) {
         hit = SettingsNavigationModel.sidebarIndexAt(screen.sidebarRows, scaled.x(), scaled.y());
      } else if (screen.pillPressGroup == SettingsPillGroup.PRIMARY_TAB) {
         hit = SettingsNavigationModel.tabStripIndexAt(screen.tabStripRows, scaled.x(), scaled.y());
      } else if (screen.pillPressGroup == SettingsPillGroup.SECONDARY_TAB) {
         hit = SettingsNavigationModel.tabStripIndexAt(screen.secondaryTabStripRows, scaled.x(), scaled.y());
      }
      if (hit >= 0) {
         screen.pillPressHoverIdx = hit;
      }
      return true;
   }
}
