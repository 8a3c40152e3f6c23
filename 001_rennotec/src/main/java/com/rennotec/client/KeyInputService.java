/*
 * Turns key bindings into readable labels, resolves key events and saved names into engine keys,
 * and rebinds mappings while saving the options. A label comes from a chain of fallbacks: first
 * the mapping's translated message, then the key's display name, then a name prettified from the
 * key id, then the saved string, and finally Unbound. Engine calls sit in catch-all blocks, so a
 * failure moves on to the next fallback instead of throwing. Rebinding first unbinds any other
 * mapping in the caller's exclusive set that holds the same key. It then sets the key, rebuilds
 * the engine's key lookup and saves the options.
 */
package com.rennotec.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.lang.reflect.Field;
import java.lang.reflect.RecordComponent;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public final class KeyInputService {
   private KeyInputService() {
   }

   public static Component displayLabel(KeyMapping mapping) {
      if (mapping == null) {
         return Component.literal("Unbound");
      }
      String saved = null;
      try {
         saved = mapping.saveString();
      } catch (Throwable ignored) {
      }
      // The translated message is used only when the saved string names a real key and the text is
      // not a placeholder such as None, Unbound or Unknown.
      boolean savedUnknown = saved == null || saved.isBlank() || "key.keyboard.unknown".equalsIgnoreCase(saved)
            || "key.mouse.unknown".equalsIgnoreCase(saved);
      InputConstants.Key key = currentKey(mapping);
      try {
         Component label = mapping.getTranslatedKeyMessage();
         String text = label != null ? label.getString().trim() : "";
         if (!savedUnknown && !text.isBlank() && !"None".equalsIgnoreCase(text) && !"Unbound".equalsIgnoreCase(text)
               && !"Unknown".equalsIgnoreCase(text)) {
            return label;
         }
      } catch (Throwable ignored) {
      }
      // With a usable key, its display name wins unless it is blank or a placeholder; next comes
      // the prettified key id, then the prettified saved string.
      if (key != null && !isUnknown(key)) {
         try {
            Component label = key.getDisplayName();
            if (label != null && !label.getString().isBlank() && !"None".equalsIgnoreCase(label.getString().trim())
                  && !"Unbound".equalsIgnoreCase(label.getString().trim())) {
               return label;
            }
         } catch (Throwable ignored) {
         }
         String pretty = prettyName(key);
         if (pretty != null && !pretty.isBlank()) {
            return Component.literal(pretty);
         } else {
            String prettySaved = prettySavedName(saved);
            return prettySaved != null && !prettySaved.isBlank() ? Component.literal(prettySaved) : Component.literal("Unbound");
         }
      } else {
         // Without a usable key, only a saved string that names a real key can still produce a
         // label.
         if (!savedUnknown) {
            String prettySaved = prettySavedName(saved);
            if (prettySaved != null && !prettySaved.isBlank()) {
               return Component.literal(prettySaved);
            }
         }
         return Component.literal("Unbound");
      }
   }

   /**
    * Handles a stored key name: it is trimmed and resolved through keyFromName. Blank,
    * unresolvable or unknown names give Unbound, otherwise the display name or prettified id is
    * returned.
    */
   public static Component displayLabel(String savedKeyName) {
      String saved = savedKeyName != null ? savedKeyName.trim() : null;
      if (saved == null || saved.isBlank()) {
         return Component.literal("Unbound");
      }
      InputConstants.Key key = keyFromName(saved);
      if (key == null || isUnknown(key)) {
         return Component.literal("Unbound");
      }
      try {
         Component label = key.getDisplayName();
         if (label != null && !label.getString().isBlank() && !"None".equalsIgnoreCase(label.getString().trim())
               && !"Unbound".equalsIgnoreCase(label.getString().trim())) {
            return label;
         }
      } catch (Throwable ignored) {
      }
      String pretty = prettyName(key);
      return pretty != null && !pretty.isBlank() ? Component.literal(pretty) : Component.literal("Unbound");
   }

   /**
    * Returns null for null or blank input and for any name the engine rejects by throwing.
    */
   public static InputConstants.Key keyFromName(String savedKeyName) {
      if (savedKeyName != null && !savedKeyName.isBlank()) {
         try {
            return InputConstants.getKey(savedKeyName.trim());
         } catch (Throwable ignored) {
            return null;
         }
      }
      return null;
   }

   /**
    * Used for storage: unknown keys and blank names map to null, so callers can treat null as
    * unbound.
    */
   public static String keyName(InputConstants.Key key) {
      if (key != null && !isUnknown(key)) {
         try {
            String name = key.getName();
            return name != null && !name.isBlank() ? name.trim() : null;
         } catch (Throwable ignored) {
         }
      }
      return null;
   }

   /**
    * The engine maps the event first. When that fails or yields an unknown key, a nonzero key code
    * becomes a keyboard key directly, and code 0 gives null.
    */
   public static InputConstants.Key resolve(KeyEvent event) {
      if (event == null) {
         return null;
      }
      int keyCode = event.key();
      extractScanCode(event);
      try {
         InputConstants.Key resolved = InputConstants.getKey(event);
         if (resolved != null && !isUnknown(resolved)) {
            return resolved;
         }
      } catch (Throwable ignored) {
      }
      return keyCode != 0 ? InputConstants.Type.KEYBOARD.getOrCreate(keyCode) : null;
   }

   public static void rebind(KeyMapping mapping, InputConstants.Key key) {
      rebind(mapping, key, List.of());
   }

   /**
    * A null key becomes the engine's unknown key, which unbinds the mapping. Because
    * clearExclusiveConflicts ignores unknown keys, unbinding never clears other mappings. Any
    * exception silently stops the remaining steps, including the save.
    */
   public static void rebind(KeyMapping mapping, InputConstants.Key key, Iterable<KeyMapping> exclusiveMappings) {
      if (mapping != null) {
         InputConstants.Key next = key != null ? key : unknownKey();
         try {
            Minecraft mc = Minecraft.getInstance();
            KeyMapping[] registeredMappings = mc != null && mc.options != null ? mc.options.keyMappings : null;
            applyRebind(mapping, next, registeredMappings, exclusiveMappings);
            // Rebuilding the engine's key-to-mapping lookup after setKey makes the new binding
            // take effect; saving then writes it to the options.
            KeyMapping.resetMapping();
            if (mc != null && mc.options != null) {
               mc.options.save();
            }
         } catch (Throwable ignored) {
         }
      }
   }

   /**
    * Conflicts are cleared before the target is set. The target is matched by identity in the
    * registered array; when it is absent or the array is null, setKey is still called on the
    * target itself.
    */
   static void applyRebind(KeyMapping target, InputConstants.Key key, KeyMapping[] registeredMappings, Iterable<KeyMapping> exclusiveMappings) {
      clearExclusiveConflicts(target, key, exclusiveMappings);
      if (registeredMappings != null) {
         for (KeyMapping registered : registeredMappings) {
            if (registered == target) {
               registered.setKey(key);
               return;
            }
         }
      }
      target.setKey(key);
   }

   private static void clearExclusiveConflicts(KeyMapping target, InputConstants.Key key, Iterable<KeyMapping> exclusiveMappings) {
      if (isUnknown(key) || exclusiveMappings == null) {
         return;
      }
      for (KeyMapping candidate : exclusiveMappings) {
         // Every other non-null mapping in the set bound to the same key is unbound, with keys
         // compared by type, code and name; the target itself is skipped.
         if (candidate != null && candidate != target && sameKey(currentKey(candidate), key)) {
            candidate.setKey(unknownKey());
         }
      }
   }

   /**
    * Tries three sources in order: the parsed saved string, the private key field read by
    * reflection, then the default key. It returns null only if all three fail.
    */
   static InputConstants.Key currentKey(KeyMapping mapping) {
      if (mapping == null) {
         return null;
      }
      try {
         String saved = mapping.saveString();
         if (saved != null && !saved.isBlank()) {
            InputConstants.Key key = InputConstants.getKey(saved);
            if (key != null) {
               return key;
            }
         }
      } catch (Throwable ignored) {
      }
      try {
         Field field = KeyMapping.class.getDeclaredField("key");
         field.setAccessible(true);
         Object value = field.get(mapping);
         if (value instanceof InputConstants.Key key) {
            return key;
         }
      } catch (Throwable ignored) {
      }
      try {
         return mapping.getDefaultKey();
      } catch (Throwable ignored) {
         return null;
      }
   }

   public static boolean isUnknown(InputConstants.Key key) {
      // Null, the engine's unknown key and keyboard code 0 count as unknown. Mouse button 0
      // does not.
      return key == null || key.getType() == InputConstants.Type.KEYBOARD && (key.getValue() == 0 || key.getValue() == InputConstants.UNKNOWN.getValue());
   }

   private static boolean sameKey(InputConstants.Key a, InputConstants.Key b) {
      if (a == b) {
         return true;
      }
      // Keys match only with equal type and value; the names then decide, and a failing getName
      // counts as a match.
      if (a == null || b == null || a.getType() != b.getType() || a.getValue() != b.getValue()) {
         return false;
      }
      try {
         String an = a.getName();
         String bn = b.getName();
         return an == null ? bn == null : an.equals(bn);
      } catch (Throwable ignored) {
         return true;
      }
   }

   /**
    * Example: key.keyboard.left.shift becomes Left Shift, key.keyboard.keypad.1 becomes Numpad 1,
    * key.keyboard.f12 becomes F12, and key.mouse.left becomes Mouse Left.
    */
   private static String prettyName(InputConstants.Key key) {
      if (key == null) {
         return null;
      }
      String raw;
      try {
         raw = key.getName();
      } catch (Throwable ignored) {
         return null;
      }
      if (raw == null || raw.isBlank()) {
         return null;
      }
      String name = raw.trim();
      if (name.startsWith("key.keyboard.")) {
         name = name.substring("key.keyboard.".length());
      } else if (name.startsWith("key.mouse.")) {
         name = "mouse." + name.substring("key.mouse.".length());
      }
      // Underscores and dots both become word breaks, so each segment of the id is capitalised as
      // its own word.
      name = name.replace('_', ' ').replace('.', ' ').trim();
      if (name.isBlank()) {
         return null;
      }
      StringBuilder result = new StringBuilder(name.length() + 4);
      for (String part : name.split("\\s+")) {
         if (!part.isEmpty()) {
            if (!result.isEmpty()) {
               result.append(' ');
            }
            if (part.length() == 1) {
               result.append(part.toUpperCase(Locale.ROOT));
            } else if ("kp".equals(part) || "keypad".equals(part)) {
               result.append("Numpad");
            } else if (part.length() >= 2 && part.length() <= 3 && (part.charAt(0) == 'f' || part.charAt(0) == 'F') && Character.isDigit(part.charAt(1))) {
               result.append(part.toUpperCase(Locale.ROOT));
            } else {
               result.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
            }
         }
      }
      return result.toString();
   }

   private static String prettySavedName(String raw) {
      // Unknown ids are rejected before parsing so they never become a label like Unknown.
      if (raw == null || raw.isBlank() || "key.keyboard.unknown".equalsIgnoreCase(raw) || "key.mouse.unknown".equalsIgnoreCase(raw)) {
         return null;
      }
      return prettyName(InputConstants.getKey(raw));
   }

   private static InputConstants.Key unknownKey() {
      return InputConstants.UNKNOWN;
   }

   /**
    * Looks for a scan code in three places, trying three spellings in each. First a public
    * no-argument method, then a field declared on the event class itself, then a matching record
    * component. It returns -1 when none is found or reading fails.
    */
   private static int extractScanCode(KeyEvent event) {
      for (String methodName : new String[] { "scanCode", "scancode", "scan_code" }) {
         try {
            Object result = event.getClass().getMethod(methodName).invoke(event);
            if (result instanceof Number number) {
               return number.intValue();
            }
         } catch (Throwable ignored) {
         }
      }
      for (String fieldName : new String[] { "scanCode", "scancode", "scan_code" }) {
         try {
            Field field = event.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            Object result = field.get(event);
            if (result instanceof Number number) {
               return number.intValue();
            }
         } catch (Throwable ignored) {
         }
      }
      try {
         if (event.getClass().isRecord()) {
            for (RecordComponent component : event.getClass().getRecordComponents()) {
               if (component != null) {
                  String name = component.getName();
                  if ("scanCode".equalsIgnoreCase(name) || "scancode".equalsIgnoreCase(name) || "scan_code".equalsIgnoreCase(name)) {
                     Object result = component.getAccessor().invoke(event);
                     if (result instanceof Number number) {
                        return number.intValue();
                     }
                  }
               }
            }
         }
         return -1;
      } catch (Throwable ignored) {
         return -1;
      }
   }
}
