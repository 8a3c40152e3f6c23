/*
 * Works out an identifier and a storage location for the world the client is currently in. It
 * tells apart Realms, LAN sessions, remote servers and singleplayer saves. worldId builds a
 * sanitized id string, and worldLocation pairs a ModPaths.WorldKind with a filename-safe name.
 * Both send Realms through realmStorageName, so a Realm's id and its folder share one name. The
 * legacy methods key only on the server address or level name, and every method reads live client
 * state on each call.
 */
package com.rennotec.client;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.world.level.storage.LevelResource;

@Environment(EnvType.CLIENT)
public final class WorldContextResolver {
   private WorldContextResolver() {
   }

   /**
    * Checks for a current server before a singleplayer server. On a server the order is Realm,
    * then LAN session id, then sanitized address. Singleplayer prefers the save folder name, so a
    * folder "My World" gives "sp_My_World", and falls back to the level name.
    */
   public static String worldId(Minecraft client) {
      if (client == null) {
         return "default";
      } else if (client.getCurrentServer() != null) {
         if (isRealmServer(client.getCurrentServer())) {
            return realmWorldId(client.getCurrentServer());
         } else {
            String lanWorldId = LanWorldSession.worldId(client);
            if (lanWorldId != null) {
               return lanWorldId;
            }
            // A null ip reaches sanitizeId and becomes "default".
            return sanitizeId(client.getCurrentServer().ip);
         }
      } else if (client.getSingleplayerServer() != null) {
         String folder = singleplayerSaveFolderName(client);
         if (folder != null && !folder.isBlank()) {
            return sanitizeId("sp_" + folder);
         } else {
            try {
               // Any exception while reading world data also falls back to "local", so this method
               // only throws if the earlier calls do.
               if (client.getSingleplayerServer().getWorldData() == null) {
                  return "local";
               } else {
                  return sanitizeId("sp_" + client.getSingleplayerServer().getWorldData().getLevelName());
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
    * Trims and lowercases the address, so " Host.Local " becomes "host.local". A blank address
    * gives null instead of an empty key.
    */
   public static String sharingServerKey(Minecraft client) {
      if (client != null && client.getCurrentServer() != null && client.getCurrentServer().ip != null) {
         String value = client.getCurrentServer().ip.trim().toLowerCase(Locale.ROOT);
         return value.isEmpty() ? null : value;
      } else {
         return null;
      }
   }

   /**
    * Unlike worldId, this checks singleplayer before a current server. resolvedWorldId is used
    * only when no save folder name is found or when the world is not a Realm.
    */
   public static WaypointStorage.WorldLocation worldLocation(Minecraft client, String resolvedWorldId) {
      String safe = ModPaths.sanitizeForFilename(resolvedWorldId);
      if (client == null) {
         return new WaypointStorage.WorldLocation(ModPaths.WorldKind.SINGLEPLAYER, safe);
      } else if (client.getSingleplayerServer() != null) {
         String folder = singleplayerSaveFolderName(client);
         return new WaypointStorage.WorldLocation(ModPaths.WorldKind.SINGLEPLAYER, ModPaths.sanitizeForFilename(folder != null ? folder : safe));
      } else if (client.getCurrentServer() != null) {
         if (isRealmServer(client.getCurrentServer())) {
            return realmWorldLocation(client.getCurrentServer());
         } else {
            return new WaypointStorage.WorldLocation(ModPaths.WorldKind.SERVER, safe);
         }
      } else {
         return new WaypointStorage.WorldLocation(ModPaths.WorldKind.SINGLEPLAYER, safe);
      }
   }

   /**
    * Builds a lowercase host:port key from the live connection. The host string is used first,
    * with the numeric address as fallback, so "Host" on port 25565 gives "host:25565". Non-inet
    * addresses use their toString, and any Throwable yields null.
    */
   public static String remoteAddressKey(Minecraft client) {
      try {
         if (client == null || client.getConnection() == null || client.getConnection().getConnection() == null) {
            return null;
         }

         SocketAddress address = client.getConnection().getConnection().getRemoteAddress();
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
    * Skips the Realm, LAN and save-folder handling that worldId does, giving only "sp_" plus the
    * level name or the sanitized address.
    */
   public static String legacyWorldId(Minecraft client) {
      if (client == null) {
         return "default";
      } else if (client.getCurrentServer() != null) {
         return sanitizeId(client.getCurrentServer().ip);
      } else {
         try {
            if (client.getSingleplayerServer() == null) {
               return "local";
            } else if (client.getSingleplayerServer().getWorldData() == null) {
               return "local";
            } else {
               return sanitizeId("sp_" + client.getSingleplayerServer().getWorldData().getLevelName());
            }
         } catch (Exception ignored) {
            return "local";
         }
      }
   }

   /**
    * Takes the last element of the absolute, normalized world root, so ".../saves/World1" gives
    * "World1". If that element is missing, blank or ".", the parent directory's name is used. Any
    * failure returns null.
    */
   static String singleplayerSaveFolderName(Minecraft client) {
      if (client != null && client.getSingleplayerServer() != null) {
         try {
            Path root = client.getSingleplayerServer().getWorldPath(LevelResource.ROOT);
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

   /**
    * For real ServerData this asks isRealm directly. Any other object is probed by reflection for
    * a declared field "isRealm", then "realm", on its own class only, and a Boolean true in either
    * counts. Missing or unreadable fields are ignored.
    */
   static boolean isRealmServer(Object serverData) {
      if (serverData == null) {
         return false;
      } else if (serverData instanceof ServerData) {
         ServerData server = (ServerData)serverData;
         return server.isRealm();
      } else {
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

   /**
    * Keeps the raw address, unsanitized, as the folder name under SERVER.
    */
   public static WaypointStorage.WorldLocation legacyRealmAddressLocation(Minecraft client) {
      if (client != null && client.getCurrentServer() != null && client.getCurrentServer().ip != null && !client.getCurrentServer().ip.isBlank()) {
         return new WaypointStorage.WorldLocation(ModPaths.WorldKind.SERVER, client.getCurrentServer().ip);
      } else {
         return null;
      }
   }

   /**
    * A storage name "Friends" gives "realm_Friends". sanitizeId then replaces any characters the
    * filename step kept but the id pattern forbids.
    */
   static String realmWorldId(ServerData server) {
      return sanitizeId("realm_" + realmStorageName(server));
   }

   static WaypointStorage.WorldLocation realmWorldLocation(ServerData server) {
      return new WaypointStorage.WorldLocation(ModPaths.WorldKind.REALM, realmStorageName(server));
   }

   /**
    * Prefers the name from RealmConnectionContext; otherwise name if not blank, else
    * ip.
    */
   private static String realmStorageName(ServerData server) {
      RealmConnectionContext.RealmInfo info = RealmConnectionContext.currentFor(server);
      if (info != null) {
         return info.storageName();
      } else {
         String name = server.name != null && !server.name.isBlank() ? server.name : server.ip;
         return ModPaths.sanitizeForFilename(name);
      }
   }

   /**
    * Replaces each character other than ASCII letters, digits, "_", "." and "-" with "_", so "a
    * b:c" becomes "a_b_c". Null maps to "default".
    */
   private static String sanitizeId(String value) {
      return value != null ? value.replaceAll("[^a-zA-Z0-9_.-]", "_") : "default";
   }
}
