package com.rennotec.api.settings;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.function.IntSupplier;

import net.minecraft.class_2561;

/**
 * Small abstraction used by {@link WwSettingsPage} implementations to add rows
 * to a settings page.
 */
public interface WwSettingsPageContext {
  /**
   * Present a section header row. Used to group content inside a page.
   *
   * @param text header text
   */
  void header(String text);

  /**
   * Present a read-only row (label + value).
   *
   * @param label row label
   * @param value value shown for the row
   */
  void text(String label, String value);

  /**
   * Present a boolean toggle row.
   *
   * @param key stable control key for runtime updates
   * @param label row label
   * @param getter reads the current value
   * @param setter stores a new value
   * @param defaultValue value restored by reset controls
   */
  void toggle(String key, String label, BooleanSupplier getter, Consumer<Boolean> setter, boolean defaultValue);

  /**
   * Present an integer slider row. The page owns formatting and mapping if the
   * underlying config value stores a larger unit, such as 1/10 blocks.
   *
   * @param key stable control key for runtime updates
   * @param label row label
   * @param getter reads the current slider value
   * @param setter stores a new slider value
   * @param min minimum slider value
   * @param max maximum slider value
   * @param step slider increment size
   * @param display formatter for the visible value
   * @param defaultValue value restored by reset controls
   */
  void intSlider(String key, String label, IntSupplier getter, IntConsumer setter,
                 int min, int max, int step, IntFunction<class_2561> display, int defaultValue);

  /**
   * Present a button row.
   *
   * @param key stable control key
   * @param label row label
   * @param buttonLabel visible button text
   * @param onPress press callback
   * @param active whether the button can be pressed
   */
  void button(String key, String label, class_2561 buttonLabel, Runnable onPress, boolean active);
}
