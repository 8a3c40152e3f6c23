/*
 * Builds an identity key and a display label for a world found on the local network. When the MOTD
 * reads host - world (or, for listed LAN entries, the name does), the key uses the lowercased host
 * name. Otherwise it uses the normalized local address. Each key ends with a newline and the seed
 * in unsigned hex, so different worlds from the same host stay apart.
 */
package com.rennotec.client;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;

public final class LanWorldIdentity {
   private LanWorldIdentity() {
   }

   /**
    * Example: Steve - My World gives host Steve and world My World. The host must be 3 to 16
    * letters, digits or underscores and the world non-empty, else null; text over 1024 characters
    * is rejected up front.
    */
   public static Description description(String motd) {
      if (motd == null || motd.length() > 1024) {
         return null;
      }
      int separator = motd.indexOf(" - ");
      if (separator < 0) {
         return null;
      }
      String host = motd.substring(0, separator).trim();
      String world = motd.substring(separator + 3).trim();
      return host.matches("[A-Za-z0-9_]{3,16}") && !world.isEmpty() ? new Description(host, world) : null;
   }

   /**
    * An entry not listed as LAN is considered only if its address is local. Identities built from
    * a description are always automatic, while address-based ones are automatic only for listed
    * LAN entries.
    */
   public static Identity resolve(
         boolean listedLan,
         String name,
         String motd,
         String address,
         long seed) {
      String localHost = localHost(address);
      if (!listedLan && localHost == null) {
         return null;
      }
      Description description = description(motd);
      if (description == null && listedLan) {
         description = description(name);
      }
      // Unsigned hex keeps negative seeds free of a sign, e.g. -1 becomes ffffffffffffffff.
      String fingerprint = Long.toUnsignedString(seed, 16);
      if (description != null) {
         return new Identity(
               "lan-host:" + description.host().toLowerCase(Locale.ROOT) + "\n" + fingerprint,
               description.host() + " - " + description.world(),
               true);
      }
      // A listed entry whose address is not local falls back to its plain host.
      String host = localHost != null ? localHost : host(address);
      if (host == null) {
         return null;
      }
      return new Identity("lan-address:" + host + "\n" + fingerprint, host, listedLan);
   }

   public static String localHost(String address) {
      String host = host(address);
      if (host == null) {
         return null;
      }
      if (host.equals("localhost")) {
         return host;
      }
      // An IPv6 host counts as local when it is loopback, link-local, site-local or in fc00::/7,
      // where the first byte masked with 0xfe equals 0xfc. The returned text is the form produced
      // by getHostAddress.
      if (host.indexOf(':') >= 0) {
         if (!host.matches("[0-9a-f:]+")) {
            return null;
         }
         try {
            InetAddress parsed = InetAddress.getByName(host);
            byte[] bytes = parsed.getAddress();
            boolean local = parsed.isLoopbackAddress()
                  || parsed.isLinkLocalAddress()
                  || parsed.isSiteLocalAddress()
                  || (bytes.length == 16 && (bytes[0] & 0xfe) == 0xfc);
            return local ? parsed.getHostAddress() : null;
         } catch (UnknownHostException ignored) {
            return null;
         }
      }
      String[] parts = host.split("\\.", -1);
      if (parts.length != 4) {
         return null;
      }
      int[] octets = new int[4];
      for (int i = 0; i < 4; i++) {
         if (!parts[i].matches("[0-9]{1,3}")) {
            return null;
         }
         octets[i] = Integer.parseInt(parts[i]);
         if (octets[i] > 255) {
            return null;
         }
      }
      boolean local = octets[0] == 10
            || octets[0] == 127
            || (octets[0] == 192 && octets[1] == 168)
            || (octets[0] == 172 && octets[1] >= 16 && octets[1] <= 31)
            || (octets[0] == 169 && octets[1] == 254)
            // Carrier-grade NAT range.
            || (octets[0] == 100 && octets[1] >= 64 && octets[1] <= 127);
      return local ? octets[0] + "." + octets[1] + "." + octets[2] + "." + octets[3] : null;
   }

   private static String host(String address) {
      if (address == null || address.isBlank()) {
         return null;
      }
      String value = address.trim().toLowerCase(Locale.ROOT);
      if (value.startsWith("[")) {
         int end = value.indexOf(']');
         if (end < 0 || end + 1 < value.length() && !validPort(value.substring(end + 1))) {
            return null;
         }
         return value.substring(1, end);
      }
      int colon = value.indexOf(':');
      if (colon >= 0 && colon == value.lastIndexOf(':')) {
         if (!validPort(value.substring(colon))) {
            return null;
         }
         value = value.substring(0, colon);
      }
      return value.isBlank() ? null : value;
   }

   /**
    * Accepts a colon followed by 1 to 5 digits in 1..65535, so :0 and :65536 fail.
    */
   private static boolean validPort(String value) {
      if (!value.matches(":[0-9]{1,5}")) {
         return false;
      }
      int port = Integer.parseInt(value.substring(1));
      return port > 0 && port <= 65535;
   }

   public record Description(String host, String world) {
   }

   public record Identity(String key, String label, boolean automatic) {
   }
}
