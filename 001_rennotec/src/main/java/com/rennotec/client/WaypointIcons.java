/*
 * Turns icon id strings into items or textures and draws them in the GUI. Two special ids are
 * handled apart from the item registry: autopick maps to its own PNG or to a wooden pickaxe, and
 * the default block id maps to a preview id that changes every second. Other ids are looked up in
 * the item registry, falling back to the configured fallback id and then to grass block. Built
 * ItemStacks live in an LRU map that is emptied whenever the fallback id changes. renderIcon blits
 * a texture for custom ids and renders an item stack for everything else.
 */
package com.rennotec.client;

import com.rennotec.WaypointsClient;
import com.rennotec.client.compat.CompatId;
import com.rennotec.client.compat.GuiCompat;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class WaypointIcons {

  private WaypointIcons() {}

  // Special identifiers (not regular items)
  public static final String AUTOPICK_ICON_ID = "rennotec:autopick";
  public static final String DEFAULT_BLOCK_ICON_ID = "rennotec:default_block";

  // Custom textures
  public static final Identifier AUTOPICK_ICON_TEX =
      CompatId.of("rennotec", "textures/gui/icons/autopick.png");

  private static final String[] DEFAULT_BLOCK_PREVIEW_IDS = {
      "minecraft:grass_block",
      "minecraft:stone",
      "minecraft:dirt",
      "minecraft:oak_log",
      "minecraft:sand",
      "minecraft:cobblestone",
      "minecraft:deepslate",
      "minecraft:water_bucket"
  };

  /**
   * Null means not yet checked; after the first autopick render it holds the resource lookup
   * result for the rest of the run.
   */
  private static Boolean autopickIconPresent = null;

  // --- ItemStack cache (LRU) ---
  private static final int STACK_CACHE_MAX = 256;
  /**
   * The third constructor argument true orders entries by access, so get moves an entry to the
   * end; with removeEldestEntry, the 257th distinct key evicts the least recently used one.
   */
  private static final Map<String, ItemStack> STACK_CACHE =
      new LinkedHashMap<>(STACK_CACHE_MAX, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, ItemStack> eldest) {
          return size() > STACK_CACHE_MAX;
        }
      };

  /**
   * Cached stacks for blank or unknown ids depend on the fallback, so a change in the configured
   * fallback must clear the cache.
   */
  private static String lastFallbackCacheKey = null;

  public static String fallbackIconId() {
    ModConfig cfg = WaypointsClient.getConfig();
    if (cfg != null && cfg.labelIconFallbackId != null && !cfg.labelIconFallbackId.isBlank()) {
      return cfg.labelIconFallbackId;
    }
    return "minecraft:grass_block";
  }

  public static boolean isDefaultBlockIcon(String iconId) {
    return iconId == null || iconId.isBlank() || DEFAULT_BLOCK_ICON_ID.equals(iconId);
  }

  public static String defaultBlockPreviewIconId() {
    long bucket = System.currentTimeMillis() / 1000L;
    // Each second is one bucket; floorMod keeps the index in 0..7 even if the int cast turns
    // negative. For example, bucket 11 gives 11 mod 8 = 3, which is oak_log.
    int index = Math.floorMod((int) bucket, DEFAULT_BLOCK_PREVIEW_IDS.length);
    return DEFAULT_BLOCK_PREVIEW_IDS[index];
  }

  private static void refreshFallbackCacheKey(String fallbackIconId) {
    if (!Objects.equals(lastFallbackCacheKey, fallbackIconId)) {
      lastFallbackCacheKey = fallbackIconId;
      STACK_CACHE.clear();
    }
  }

  /**
   * Used only for the fallback id, so a bad configured fallback still ends at grass block rather
   * than air.
   */
  private static Item resolveItemStrict(String iconId) {
    if (iconId == null || iconId.isBlank()) return Items.GRASS_BLOCK;
    if (AUTOPICK_ICON_ID.equals(iconId)) return Items.WOODEN_PICKAXE;

    Identifier id = Identifier.tryParse(iconId);
    if (id == null) return Items.GRASS_BLOCK;

    Item item = BuiltInRegistries.ITEM.getValue(id);
    if (item == null || item == Items.AIR) return Items.GRASS_BLOCK;
    return item;
  }

  /**
   * Blank, unparsable, unknown or air ids resolve the fallback instead; autopick maps to the
   * wooden pickaxe before any parsing.
   */
  private static Item resolveItemWithFallback(String iconId, String fallbackIconId) {
    if (iconId == null || iconId.isBlank()) {
      return resolveItemStrict(fallbackIconId);
    }
    if (AUTOPICK_ICON_ID.equals(iconId)) return Items.WOODEN_PICKAXE;

    Identifier id = Identifier.tryParse(iconId);
    if (id == null) return resolveItemStrict(fallbackIconId);

    Item item = BuiltInRegistries.ITEM.getValue(id);
    if (item == null || item == Items.AIR) {
      return resolveItemStrict(fallbackIconId);
    }
    return item;
  }

  public static Item resolveItem(String iconId) {
    String fallback = fallbackIconId();
    refreshFallbackCacheKey(fallback);
    return resolveItemWithFallback(iconId, fallback);
  }

  public static ItemStack stack(String iconId) {
    // The swap happens before the cache lookup, so each preview id gets its own cache entry.
    if (DEFAULT_BLOCK_ICON_ID.equals(iconId)) {
      iconId = defaultBlockPreviewIconId();
    }

    String fallback = fallbackIconId();
    refreshFallbackCacheKey(fallback);

    // A null id is cached under the empty key, which resolves the same way as a blank id.
    String key = iconId != null ? iconId : "";
    ItemStack cached = STACK_CACHE.get(key);
    if (cached != null) return cached;

    ItemStack stack = new ItemStack(resolveItemWithFallback(iconId, fallback));
    STACK_CACHE.put(key, stack);
    return stack;
  }

  public static String displayName(String iconId) {
    if (DEFAULT_BLOCK_ICON_ID.equals(iconId)) return "Default Block";
    if (AUTOPICK_ICON_ID.equals(iconId)) return "AutoPick";
    try {
      // Any exception from building the stack or reading its name returns the raw id, or "Unknown"
      // for null.
      return stack(iconId).getHoverName().getString();
    } catch (Exception e) {
      return iconId != null ? iconId : "Unknown";
    }
  }

  /** True if this iconId uses a loose textures PNG instead of an Item stack. */
  public static boolean isCustomTexture(String iconId) {
    return AUTOPICK_ICON_ID.equals(iconId);
  }

  /** Returns the texture for a custom icon id, or null if there isn't one. */
  public static Identifier texture(String iconId) {
    if (AUTOPICK_ICON_ID.equals(iconId)) return AUTOPICK_ICON_TEX;
    return null;
  }

  /** Pick the right renderer based on type. */
  public static void renderIcon(GuiGraphics guiGraphics, String iconId, int x, int y) {
    renderIcon(guiGraphics, iconId, x, y, 16);
  }

  public static void renderIcon(GuiGraphics guiGraphics, String iconId, int x, int y, int size) {
    renderIcon(guiGraphics, iconId, x, y, size, 0xFFFFFFFF);
  }

  public static void renderIcon(GuiGraphics guiGraphics, String iconId, int x, int y, int size, int argb) {
    if (guiGraphics == null) return;

    // The unsigned shift takes the top byte as 0..255; a fully transparent colour draws nothing.
    int alpha = argb >>> 24;
    if (alpha <= 0) return;

    Identifier tex = texture(iconId);
    if (tex != null) {
      if (AUTOPICK_ICON_TEX.equals(tex)) {
        // Fall back to the item icon when the texture is missing from resources.
        if (autopickIconPresent == null) {
          Minecraft mc = Minecraft.getInstance();
          boolean present = true;
          if (mc != null) {
            try {
              // A failed lookup counts as present, so the texture path is still tried.
              present = mc.getResourceManager().getResource(tex).isPresent();
            } catch (Throwable ignored) {
              present = true;
            }
          }
          autopickIconPresent = present;
        }
        if (!autopickIconPresent) {
          // A missing autopick texture makes stack(iconId) give a wooden pickaxe.
          guiGraphics.renderItem(stack(iconId), x, y);
          return;
        }
      }
      // size is passed both as the drawn area and as the texture dimensions, with argb as the
      // tint.
      blitNearest(guiGraphics, tex, x, y, size, size, argb);
      return;
    }

    // Items are drawn at x and y by renderItem; size and the colour are not passed on, and argb
    // only matters through the alpha check above.
    ItemStack stack = stack(iconId);
    if (alpha < 255) {
      guiGraphics.renderItem(stack, x, y);
      return;
    }
    guiGraphics.renderItem(stack, x, y);
  }

  /** Blits a custom icon texture tinted to {@code argb}. */
  private static void blitNearest(GuiGraphics g, Identifier tex, int x, int y, int w, int h, int argb) {
    if (g == null || tex == null) return;
    GuiCompat.blit(g, tex, x, y, 0f, 0f, w, h, w, h, argb);
  }
}
