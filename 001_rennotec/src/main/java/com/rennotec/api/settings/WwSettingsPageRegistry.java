package com.rennotec.api.settings;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.class_2960;

/**
 * Central registry of {@link WwSettingsPage} instances shown in the modal settings menu.
 */
public final class WwSettingsPageRegistry {
  /**
   * Kept sorted by id string after every register call, so index 0 is always the lowest id. Every
   * access holds the class lock.
   */
  private static final List<WwSettingsPage> PAGES = new ArrayList<>();

  private WwSettingsPageRegistry() {
  }

  /**
   * Registers one settings page, replacing any previous page with the same id.
   *
   * @param page page to register
   */
  public static synchronized void register(WwSettingsPage page) {
    if (page == null || page.id() == null) throw new IllegalArgumentException("settings page and id must not be null");
    // Remove-then-add makes a duplicate id replace the earlier page instead of sitting beside it.
    PAGES.removeIf(p -> p.id().equals(page.id()));
    PAGES.add(page);
    // The sort compares the string form of the id, e.g. "a:b" comes before "a:c".
    PAGES.sort(Comparator.comparing(p -> p.id().toString()));
  }

  /**
   * @return copy of the registered pages in stable id order
   */
  public static synchronized List<WwSettingsPage> pages() {
    // Immutable snapshot, so callers can iterate while other threads register pages.
    return List.copyOf(PAGES);
  }

  /**
   * @return first registered page, or null when no pages are registered
   */
  public static synchronized WwSettingsPage firstPage() {
    return PAGES.isEmpty() ? null : PAGES.get(0);
  }

  /**
   * @return whether any settings pages are registered
   */
  public static synchronized boolean hasPages() {
    return !PAGES.isEmpty();
  }

  /**
   * @param id page id to check
   * @return whether a page with the id is registered
   */
  public static synchronized boolean hasPage(class_2960 id) {
    return PAGES.stream().anyMatch(p -> p.id().equals(id));
  }
}
