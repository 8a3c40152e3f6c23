package com.rennotec.api.settings;

import net.minecraft.class_2561;
import net.minecraft.class_2960;

/**
 * A page in the modal settings menu.
 *
 * <p>Pages are registered via {@link WwSettingsPageRegistry}, which keeps them
 * in stable id order.</p>
 */
public interface WwSettingsPage {
  /**
   * Stable page id. Registering another page with the same id replaces this one.
   */
  class_2960 id();

  /**
   * Display text only. Registry ordering and replacement use id(), so two pages may share a title.
   */
  class_2561 title();

  /**
   * Fill this page's section with generated rows/widgets.
   *
   * @param ctx generation context for the current settings page
   */
  void build(WwSettingsPageContext ctx);
}
