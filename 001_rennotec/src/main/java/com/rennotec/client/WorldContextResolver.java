package com.rennotec.client;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_5218;
import net.minecraft.class_642;

/**
 * Builds world ids and storage locations from the current connection or the integrated server.
 */
@Environment(EnvType.CLIENT)
public final class WorldContextResolver {
   private WorldContextResolver() {
   }

   /**
    * Checks in this order: realm, LAN session, server address, save folder name, then level name.
    * "default" is only for a null client; "local" covers no world and failed lookups.
    */
   public static String worldId(class_310 client) {
      if (client == null) {
         return "default";
      } else if (client.method_1558() != null) {
         if (isRealmServer(client.method_1558())) {
            return realmWorldId(client.method_1558());
         } else {
            String lanWorldId = LanWorldSession.worldId(client);
            if (lanWorldId != null) {
               return lanWorldId;
            }
            // Characters outside letters, digits, '_', '.' and '-' become '_', so "host:25565"
            // gives "host_25565".
            return sanitizeId(client.method_1558().field_3761);
         }
      } else if (client.method_1576() != null) {
         String folder = singleplayerSaveFolderName(client);
         if (folder != null && !folder.isBlank()) {
            return sanitizeId("sp_" + folder);
         } else {
            try {
               if (client.method_1576().method_27728() == null) {
                  return "local";
               } else {
                  return sanitizeId("sp_" + client.method_1576().method_27728().method_150());
               }
            } catch (Exception ignored) {
               return "local";
            }
         }
      } else {
         return "local";
      }
   }

   /**
    * Server address trimmed and lower-cased; null when absent or empty.
    */
   public static String sharingServerKey(class_310 client) {
      if (client != null && client.method_1558() != null && client.method_1558().field_3761 != null) {
         String value = client.method_1558().field_3761.trim().toLowerCase(Locale.ROOT);
         return value.isEmpty() ? null : value;
      } else {
         return null;
      }
   }

   /**
    * Checks the integrated server before server data, the reverse of worldId. A singleplayer
    * folder name wins over the resolved id.
    */
   public static WaypointStorage.WorldLocation worldLocation(class_310 client, String resolvedWorldId) {
      String safe = ModPaths.sanitizeForFilename(resolvedWorldId);
      if (client == null) {
         return new WaypointStorage.WorldLocation(ModPaths.WorldKind.SINGLEPLAYER, safe);
      } else if (client.method_1576() != null) {
         String folder = singleplayerSaveFolderName(client);
         return new WaypointStorage.WorldLocation(ModPaths.WorldKind.SINGLEPLAYER, ModPaths.sanitizeForFilename(folder != null ? folder : safe));
      } else if (client.method_1558() != null) {
         if (isRealmServer(client.method_1558())) {
            return realmWorldLocation(client.method_1558());
         } else {
            return new WaypointStorage.WorldLocation(ModPaths.WorldKind.SERVER, safe);
         }
      } else {
         return new WaypointStorage.WorldLocation(ModPaths.WorldKind.SINGLEPLAYER, safe);
      }
   }

   /**
    * Gives "host:port" in lower case. getHostString avoids a reverse DNS lookup, with the literal
    * IP as fallback. Any failure gives null.
    */
   public static String remoteAddressKey(class_310 client) {
      try {
         if (client == null || client.method_1562() == null || client.method_1562().method_48296() == null) {
            return null;
         }

         SocketAddress address = client.method_1562().method_48296().method_10755();
         if (address instanceof InetSocketAddress) {
            InetSocketAddress inet = (InetSocketAddress)address;
            String host = inet.getHostString();
            if (host == null || host.isBlank()) {
               host = inet.getAddress() != null ? inet.getAddress().getHostAddress() : null;
            }

            return host != null && !host.isBlank() ? host.toLowerCase(Locale.ROOT) + ":" + inet.getPort() : null;
         }

         return address != null ? address.toString().toLowerCase(Locale.ROOT) : null;
      } catch (Throwable ignored) {
         return null;
      }
   }

   /**
    * Same id rules as worldId without realm, LAN or save-folder handling.
    */
   public static String legacyWorldId(class_310 client) {
      if (client == null) {
         return "default";
      } else if (client.method_1558() != null) {
         return sanitizeId(client.method_1558().field_3761);
      } else {
         try {
            if (client.method_1576() == null) {
               return "local";
            } else if (client.method_1576().method_27728() == null) {
               return "local";
            } else {
               return sanitizeId("sp_" + client.method_1576().method_27728().method_150());
            }
         } catch (Exception ignored) {
            return "local";
         }
      }
   }

   /**
    * Uses the parent's name when the last path element is blank or "." Any error gives null.
    */
   static String singleplayerSaveFolderName(class_310 client) {
      if (client != null && client.method_1576() != null) {
         try {
            Path root = client.method_1576().method_27050(class_5218.field_24188);
            if (root == null) {
               return null;
            } else {
               Path normalized = root.toAbsolutePath().normalize();
               Path folder = normalized.getFileName();
               if (folder == null || folder.toString().isBlank() || ".".equals(folder.toString())) {
                  Path parent = normalized.getParent();
                  folder = parent != null ? parent.getFileName() : null;
               }

               return folder != null ? folder.toString() : null;
            }
         } catch (Throwable ignored) {
            return null;
         }
      } else {
         return null;
      }
   }

   static boolean isRealmServer(Object serverData) {
      if (serverData == null) {
         return false;
      } else if (serverData instanceof class_642) {
         class_642 server = (class_642)serverData;
         return server.method_52811();
      } else {
         // getDeclaredField only sees fields of the runtime class itself, not inherited ones.
         // Errors are skipped, and only a true value counts.
         for (String fieldName : List.of("isRealm", "realm")) {
            try {
               Field field = serverData.getClass().getDeclaredField(fieldName);
               field.setAccessible(true);
               Object value = field.get(serverData);
               if (value instanceof Boolean) {
                  Boolean bool = (Boolean)value;
                  if (bool) {
                     return true;
                  }
               }
            } catch (Throwable ignored) {
            }
         }

         return false;
      }
   }

   public static WaypointStorage.WorldLocation legacyRealmAddressLocation(class_310 client) {
      if (client != null && client.method_1558() != null && client.method_1558().field_3761 != null && !client.method_1558().field_3761.isBlank()) {
         // The address is used as is, without sanitizing.
         return new WaypointStorage.WorldLocation(ModPaths.WorldKind.SERVER, client.method_1558().field_3761);
      } else {
         return null;
      }
   }

   static String realmWorldId(class_642 server) {
      return sanitizeId("realm_" + realmStorageName(server));
   }

   static WaypointStorage.WorldLocation realmWorldLocation(class_642 server) {
      return new WaypointStorage.WorldLocation(ModPaths.WorldKind.REALM, realmStorageName(server));
   }

   /**
    * Prefers the name from RealmConnectionContext; otherwise field_3752 if not blank, else
    * field_3761.
    */
   private static String realmStorageName(class_642 server) {
      RealmConnectionContext.RealmInfo info = RealmConnectionContext.currentFor(server);
      if (info != null) {
         return info.storageName();
      } else {
         String name = server.field_3752 != null && !server.field_3752.isBlank() ? server.field_3752 : server.field_3761;
         return ModPaths.sanitizeForFilename(name);
      }
   }

   /**
    * A null value becomes "default".
    */
   private static String sanitizeId(String value) {
      return value != null ? value.replaceAll("[^a-zA-Z0-9_.-]", "_") : "default";
   }
}
