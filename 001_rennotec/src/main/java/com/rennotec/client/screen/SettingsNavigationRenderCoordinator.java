/*
 * Draws the sidebar and tab strips each frame and advances their animated selection indicators.
 * While a press is held, the sidebar indicator targets the pressed pill. Otherwise it targets the
 * row of the active extension or of the active page's section, and it is reset when none applies,
 * as during search. Tab strips are drawn by SettingsNavigationRenderer using
 * SettingsNavigationModel.isTabActive, and content scroll is applied after all navigation is
 * drawn.
 */
package com.rennotec.client.screen;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

final class SettingsNavigationRenderCoordinator {
   private SettingsNavigationRenderCoordinator() {
   }

   static void renderSettingsNavigation(SettingsScreen screen, GuiGraphics guiGraphics, int mx, int my) {
      // Indicators are ticked before this frame's targets are set.
      tickPillIndicators(screen);

      SettingsScreen.Page activeSidebar = SettingsNavigationModel.sidebarOf(screen.page);
      SettingsExtensions.Entry activeExtension = SettingsExtensions.active(screen);
      int sidebarTargetIdx = -1;
      if (screen.pillPressGroup == SettingsPillGroup.SIDEBAR
         && screen.pillPressHoverIdx >= 0
         && screen.pillPressHoverIdx < screen.sidebarRows.size()) {
         sidebarTargetIdx = screen.pillPressHoverIdx;
      } else if (!screen.isSearchActive()) {
         for (int i = 0; i < screen.sidebarRows.size(); i++) {
            SettingsSidebarRow row = screen.sidebarRows.get(i);
            // An active extension takes precedence: rows are matched by extension id, and page
            // rows are considered only when no extension is active.
            if (activeExtension != null && row.extension != null && row.extension.id().equals(activeExtension.id())) {
               sidebarTargetIdx = i;
               break;
            }
            if (activeExtension == null && row.page != null && row.page == activeSidebar) {
               sidebarTargetIdx = i;
               break;
            }
         }
      }
      if (sidebarTargetIdx >= 0) {
         SettingsSidebarRow tr = screen.sidebarRows.get(sidebarTargetIdx);
         // The target is inset 4 px horizontally and 1 px vertically: a row at 10,66 that is 100
         // by 18 gives 14,67 to 106,83.
         screen.sidebarIndicator.setTarget(tr.x + 4, tr.y + 1, tr.x + tr.w - 4, tr.y + tr.h - 1);
      } else {
         screen.sidebarIndicator.reset();
      }
      // The indicator is drawn only once it reports initialized, with its float corners rounded to
      // pixels.
      boolean haveSidebarInd = sidebarTargetIdx >= 0 && screen.sidebarIndicator.initialized;
      if (haveSidebarInd) {
         int ix0 = Math.round(screen.sidebarIndicator.x0);
         int iy0 = Math.round(screen.sidebarIndicator.y0);
         int ix1 = Math.round(screen.sidebarIndicator.x1);
         int iy1 = Math.round(screen.sidebarIndicator.y1);
         UiRenderUtil.fillRounded(guiGraphics, ix0, iy0, ix1, iy1, -14009771);
         UiRenderUtil.outlineRounded(guiGraphics, ix0, iy0, ix1, iy1, -11756801);
      }

      SettingsNavigationRenderer.renderSidebarRows(
         guiGraphics,
         screen.screenFont(),
         screen.sidebarRows,
         screen.sidebarIndicator,
         screen.pillPressGroup,
         haveSidebarInd,
         mx,
         my,
         row -> row.label(),
         row -> row.icon()
      );
      renderTabStrip(screen, guiGraphics, mx, my, screen.tabStripRows, true);
      renderTabStrip(screen, guiGraphics, mx, my, screen.secondaryTabStripRows, false);

      SettingsContentRows.applyContentScroll(screen);
   }

   /**
    * The primary flag picks both the indicator and the active test. Primary rows use the import
    * sub-tab and defaults rules in isTabActive, while secondary rows compare pages only.
    */
   static void renderTabStrip(SettingsScreen screen, GuiGraphics g, int mx, int my, List<SettingsTabStripRow> rows, boolean primary) {
      SettingsNavigationRenderer.renderTabStrip(
         g,
         screen.screenFont(),
         mx,
         my,
         rows,
         primary,
         primary ? screen.primaryTabIndicator : screen.secondaryTabIndicator,
         screen.pillPressGroup,
         screen.pillPressHoverIdx,
         row -> SettingsNavigationModel.isTabActive(screen.page, screen.importSubTab, row, primary)
      );
   }

   /**
    * Elapsed wall-clock milliseconds since the last call. The first call, while pillLastTickMs is
    * still 0, ticks with 0 instead of the full current time.
    */
   static void tickPillIndicators(SettingsScreen screen) {
      long now = System.currentTimeMillis();
      long dt = screen.pillLastTickMs == 0L ? 0L : now - screen.pillLastTickMs;
      screen.pillLastTickMs = now;
      screen.sidebarIndicator.tick(dt);
      screen.primaryTabIndicator.tick(dt);
      screen.secondaryTabIndicator.tick(dt);
   }
}
