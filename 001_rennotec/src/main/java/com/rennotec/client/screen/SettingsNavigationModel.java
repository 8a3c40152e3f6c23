/*
 * Defines the settings navigation: which sidebar entries exist and in what order, where they and
 * the tab strips sit on screen, and how pages map to sidebar sections, labels, icons and tabs.
 * buildSidebarRows and layoutTabStrips fill the row lists that the interaction controller
 * hit-tests and the render coordinator draws. sidebarOf is the shared mapping that decides which
 * sidebar entry and tab strip a page belongs to. Every method is static; apart from the row lists
 * passed in, nothing here holds state.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.CompatId;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;

final class SettingsNavigationModel {
   /**
    * Section icon textures. The waypoints icon serves both Defaults and Waypoint Presets.
    */
   private static final Identifier NAV_GENERAL_ICON = CompatId.of("rennotec", "textures/gui/icons/nav_general.png");
   private static final Identifier NAV_WAYPOINTS_ICON = CompatId.of("rennotec", "textures/gui/icons/nav_waypoints.png");
   private static final Identifier NAV_CONTROLS_ICON = CompatId.of("rennotec", "textures/gui/icons/nav_controls.png");
   private static final Identifier NAV_INTEGRATIONS_ICON = CompatId.of("rennotec", "textures/gui/icons/nav_integrations.png");
   private static final Identifier NAV_DATA_ICON = CompatId.of("rennotec", "textures/gui/icons/nav_data.png");
   private static final Identifier NAV_SHARING_ICON = CompatId.of("rennotec", "textures/gui/icons/share.png");

   private SettingsNavigationModel() {
   }

   /**
    * Built fresh on each call: four fixed pages, then every extension in the order
    * SettingsExtensions.entries() returns them, with Data last. Every entry uses indent level 0.
    * The list is a mutable ArrayList so the extensions can be appended.
    */
   static List<SettingsSidebarEntry> sidebarEntries() {
      List<SettingsSidebarEntry> entries = new ArrayList<>(List.of(
         new SettingsSidebarEntry(SettingsScreen.Page.GENERAL, 0),
         new SettingsSidebarEntry(SettingsScreen.Page.WAYPOINTS_LABEL_STYLIST, 0),
         new SettingsSidebarEntry(SettingsScreen.Page.KEYBINDS, 0),
         new SettingsSidebarEntry(SettingsScreen.Page.HOPLITE, 0)
      ));
      for (SettingsExtensions.Entry extension : SettingsExtensions.entries()) {
         entries.add(new SettingsSidebarEntry(extension, 0));
      }
      entries.add(new SettingsSidebarEntry(SettingsScreen.Page.IMPORT, 0));
      return entries;
   }

   /**
    * Appends to rows without clearing them, so the caller must clear the list before a rebuild or
    * rows repeat. Rows are 18 px tall with a 2 px gap below the header. For example, panelTop 40,
    * headerHeight 12 and headerGap 4 give a first y of 42 + 8 + 12 + 4 = 66 and a second y of 86.
    */
   static void buildSidebarRows(List<SettingsSidebarRow> rows, int panelTop, int sidebarLeft, int sidebarWidth, int headerHeight, int headerGap, float uiScale) {
      int sidebarTop = panelTop + 2;
      int sidebarRowH = 18;
      int sidebarPad = 8;
      int sidebarY = sidebarTop + sidebarPad + headerHeight + headerGap;
      int y = sidebarY;
      // The indent step scales with the UI but never drops below 10 px: uiScale 0.5 gives max(10,
      // 6) = 10, and 1.5 gives 18. Row width shrinks by the indent and is clamped to at least 1.
      int indentStep = Math.max(10, Math.round(12.0F * uiScale));

      for (SettingsSidebarEntry entry : sidebarEntries()) {
         SettingsScreen.Page captured = entry.page;
         int indent = entry.indentLevel * indentStep;
         int x = sidebarLeft + indent;
         int width = Math.max(1, sidebarWidth - indent);
         if (entry.extension != null) {
            rows.add(new SettingsSidebarRow(entry.extension, x, y, width, sidebarRowH, entry.indentLevel));
         } else {
            rows.add(new SettingsSidebarRow(captured, x, y, width, sidebarRowH, entry.indentLevel));
         }
         y += sidebarRowH + 2;
      }
   }

   /**
    * Clears both lists and returns the content top below the strips. During search no tabs are
    * built and contentTop comes back unchanged. Primary tabs are 20 px tall and use 24 px,
    * secondary tabs are 18 px and use 22, plus 4 px once if either strip exists.
    */
   static int layoutTabStrips(
      List<SettingsTabStripRow> primaryRows,
      List<SettingsTabStripRow> secondaryRows,
      SettingsScreen.Page page,
      boolean searchActive,
      int contentTop,
      int panelLeft,
      int panelRight
   ) {
      primaryRows.clear();
      secondaryRows.clear();
      if (searchActive) {
         return contentTop;
      }
      SettingsScreen.Page sidebarPage = sidebarOf(page);
      List<SettingsTabDef> primary = tabsFor(sidebarPage);
      List<SettingsTabDef> secondary = secondaryTabsFor(page);
      int baseY = contentTop;
      int stripLeft = panelLeft + 10;
      int stripRight = panelRight - 10;
      int stripW = Math.max(40, stripRight - stripLeft);
      if (!primary.isEmpty()) {
         // Tabs split the strip evenly, with a 40 px floor. The last tab takes the remainder so
         // the strip ends exactly at stripRight: with stripW 301 and three tabs, the first two are
         // 100 wide and the last is 101.
         int tabW = Math.max(40, stripW / primary.size());
         int x = stripLeft;
         for (int i = 0; i < primary.size(); i++) {
            SettingsTabDef tab = primary.get(i);
            int width = i == primary.size() - 1 ? stripRight - x : tabW;
            primaryRows.add(new SettingsTabStripRow(tab.label(), tab.target(), tab.subTab(), x, baseY, width, 20));
            x += width;
         }
         contentTop += 24;
      }
      if (!secondary.isEmpty()) {
         int secondaryY = contentTop;
         int tabW = Math.max(40, stripW / secondary.size());
         int x = stripLeft;
         for (int i = 0; i < secondary.size(); i++) {
            SettingsTabDef tab = secondary.get(i);
            int width = i == secondary.size() - 1 ? stripRight - x : tabW;
            secondaryRows.add(new SettingsTabStripRow(tab.label(), tab.target(), tab.subTab(), x, secondaryY, width, 18));
            x += width;
         }
         contentTop += 22;
      }
      if (!primary.isEmpty() || !secondary.isEmpty()) {
         contentTop += 4;
      }
      return contentTop;
   }

   /**
    * Returns the index of the first row containing the point, or -1. The containment test is
    * delegated to SettingsComposerPanelGeometry.contains, unlike the inline test the controller
    * uses on press.
    */
   static int sidebarIndexAt(List<SettingsSidebarRow> rows, double mouseX, double mouseY) {
      for (int i = 0; i < rows.size(); i++) {
         SettingsSidebarRow row = rows.get(i);
         if (SettingsComposerPanelGeometry.contains(row.x, row.y, row.w, row.h, mouseX, mouseY)) {
            return i;
         }
      }
      return -1;
   }

   static int tabStripIndexAt(List<SettingsTabStripRow> rows, double mouseX, double mouseY) {
      for (int i = 0; i < rows.size(); i++) {
         SettingsTabStripRow row = rows.get(i);
         if (SettingsComposerPanelGeometry.contains(row.x, row.y, row.w, row.h, mouseX, mouseY)) {
            return i;
         }
      }
      return -1;
   }

   /**
    * Joins the labels, each followed by '|'; the Integrations strip gives
    * Hoplite|Templates|Extras|.
    */
   static String stripSignature(List<SettingsTabStripRow> rows) {
      StringBuilder sb = new StringBuilder();
      for (SettingsTabStripRow row : rows) {
         sb.append(row.label).append('|');
      }
      return sb.toString();
   }

   /**
    * Secondary rows match on page alone. In the Data section all import tabs share one page, so
    * the sub-tab decides. Within the waypoints section, a DEFAULTS_SINGLE tab counts as active for
    * any of the four defaults pages. Otherwise the page must equal the tab target.
    */
   static boolean isTabActive(SettingsScreen.Page page, int importSubTab, SettingsTabStripRow row, boolean primary) {
      if (!primary) {
         return page == row.target;
      }
      if (sidebarOf(page) == SettingsScreen.Page.IMPORT && row.target == SettingsScreen.Page.IMPORT) {
         return importSubTab == row.subTab;
      }
      if (row.target == SettingsScreen.Page.DEFAULTS_SINGLE) {
         SettingsScreen.Page sidebarPage = sidebarOf(page);
         if (sidebarPage == SettingsScreen.Page.WAYPOINTS) {
            return page == SettingsScreen.Page.DEFAULTS
               || page == SettingsScreen.Page.DEFAULTS_SINGLE
               || page == SettingsScreen.Page.DEFAULTS_CLUMP
               || page == SettingsScreen.Page.DEFAULTS_GROUP;
         }
      }
      return page == row.target;
   }

   /**
    * A null page gives an empty string; pages without a fixed section name fall back to their own
    * label field.
    */
   static String sidebarLabelFor(SettingsScreen.Page page) {
      if (page == null) {
         return "";
      }
      String label = switch (page) {
         case GENERAL -> "General";
         case WAYPOINTS -> "Defaults";
         case WAYPOINTS_LABEL_STYLIST -> "Waypoint Presets";
         case KEYBINDS -> "Controls";
         case HOPLITE -> "Integrations";
         case IMPORT -> "Data";
         case SHARING -> "Sharing";
         default -> page.label;
      };
      return label;
   }

   /**
    * A null page, or a page without a section icon, returns null.
    */
   static Identifier sidebarIconFor(SettingsScreen.Page page) {
      if (page == null) {
         return null;
      }
      Identifier identifier = switch (page) {
         case GENERAL -> NAV_GENERAL_ICON;
         case WAYPOINTS -> NAV_WAYPOINTS_ICON;
         case WAYPOINTS_LABEL_STYLIST -> NAV_WAYPOINTS_ICON;
         case KEYBINDS -> NAV_CONTROLS_ICON;
         case HOPLITE -> NAV_INTEGRATIONS_ICON;
         case IMPORT -> NAV_DATA_ICON;
         case SHARING -> NAV_SHARING_ICON;
         default -> null;
      };
      return identifier;
   }

   /**
    * Maps a search result's meta path to a section icon by its trimmed first segment, so "Controls
    * / Movement" resolves through "Controls". Keybinds is accepted alongside Controls; unknown
    * roots and blank or null meta give null.
    */
   static Identifier sidebarIconForSearchMeta(String meta) {
      if (meta == null || meta.isBlank()) {
         return null;
      }
      // The sidebar section name is the part before the first '/'.
      String root = meta;
      int slash = root.indexOf(47);
      if (slash >= 0) {
         root = root.substring(0, slash);
      }
      root = root.trim();
      Identifier identifier = switch (root) {
         case "General" -> NAV_GENERAL_ICON;
         case "Defaults", "Waypoint Presets" -> NAV_WAYPOINTS_ICON;
         case "Controls", "Keybinds" -> NAV_CONTROLS_ICON;
         case "Integrations" -> NAV_INTEGRATIONS_ICON;
         case "Data" -> NAV_DATA_ICON;
         case "Sharing" -> NAV_SHARING_ICON;
         default -> null;
      };
      return identifier;
   }

   /**
    * Folds sub-pages onto the page whose sidebar entry owns them, and SHARING falls under General.
    * The enum switch throws NullPointerException for a null page.
    */
   static SettingsScreen.Page sidebarOf(SettingsScreen.Page page) {
      SettingsScreen.Page sidebar = switch (page) {
         case WAYPOINTS, DEFAULTS, DEFAULTS_SINGLE, DEFAULTS_CLUMP, DEFAULTS_GROUP, QUICK_SETTINGS -> SettingsScreen.Page.WAYPOINTS;
         case WAYPOINTS_LABEL_STYLIST -> SettingsScreen.Page.WAYPOINTS_LABEL_STYLIST;
         case HOPLITE, HOPLITE_EXTRAS, TEMPLATES -> SettingsScreen.Page.HOPLITE;
         case SHARING -> SettingsScreen.Page.GENERAL;
         default -> page;
      };
      return sidebar;
   }

   /**
    * Only the Integrations and Data sections have primary tabs. Data's three tabs all target
    * IMPORT, with sub-tabs 0 to 2. Every other section gets an empty list and so no strip.
    */
   static List<SettingsTabDef> tabsFor(SettingsScreen.Page sidebarPage) {
      List<SettingsTabDef> tabs = switch (sidebarPage) {
         case HOPLITE -> List.of(
            new SettingsTabDef("Hoplite", SettingsScreen.Page.HOPLITE),
            new SettingsTabDef("Templates", SettingsScreen.Page.TEMPLATES),
            new SettingsTabDef("Extras", SettingsScreen.Page.HOPLITE_EXTRAS)
         );
         case IMPORT -> List.of(new SettingsTabDef("Waypoints", SettingsScreen.Page.IMPORT, 0), new SettingsTabDef("Settings", SettingsScreen.Page.IMPORT, 1), new SettingsTabDef("Cloud", SettingsScreen.Page.IMPORT, 2));
         default -> List.of();
      };
      return tabs;
   }

   static List<SettingsTabDef> secondaryTabsFor(SettingsScreen.Page page) {
      return List.of();
   }
}
