/*
 * Persists sends that have been attempted so they survive a restart, as a JSON array written
 * through AtomicJsonFile. load rebuilds each entry as an attempted OneTimeSendAttempt authorized
 * at its stored maximum cost. Any invalid content rejects the whole file: load returns an empty
 * map and save then refuses to write, which leaves the file on disk unchanged.
 */
package com.rennotec.client.sharing;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.rennotec.client.AtomicJsonFile;

import java.io.BufferedReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class OneTimeSendJournal
{
  private static final Gson GSON = new Gson();
  private final Path path;
  /**
   * Turns false on the first failed load and is never set back to true by this class.
   */
  private boolean readable = true;

  OneTimeSendJournal(Path path)
  {
    this.path = path;
  }

  Map<String, OneTimeSendAttempt> load()
  {
    Map<String, OneTimeSendAttempt> attempts = new LinkedHashMap<>();
    if (!Files.exists(this.path)) return attempts;
    try (BufferedReader reader = Files.newBufferedReader(this.path))
    {
      Stored[] stored = GSON.fromJson(reader, Stored[].class);
      // A file that parses to null or holds more than 256 entries is rejected as a whole.
      if (stored == null || stored.length > 256) throw new IllegalArgumentException("Invalid send journal");
      for (Stored value : stored)
      {
        if (value.key == null || value.account == null || value.context == null || !value.context.valid()
            || value.username == null || value.body == null || value.maximumCost < 0)
          throw new IllegalArgumentException("Invalid send entry");
        OneTimeSendAttempt attempt = new OneTimeSendAttempt(value.requestId, value.account, value.context,
            value.username, value.body);
        // A quote rebuilt from the stored maximum makes maximumCost() report the saved value
        // again, including 0 for sends that were known to be free.
        attempt.authorize(new SharingApiClient.CreditQuote(value.maximumCost, 0L, false));
        attempt.attempted = true;
        // A repeated key rejects the whole file instead of keeping either entry.
        if (attempts.put(value.key, attempt) != null) throw new IllegalArgumentException("Duplicate send entry");
      }
    } catch (Exception error)
    {
      this.readable = false;
      attempts.clear();
    }
    return attempts;
  }

  boolean readable()
  {
    return this.readable;
  }

  boolean save(Map<String, OneTimeSendAttempt> attempts)
  {
    if (!this.readable) return false;
    // Writes only attempted entries, in the map's iteration order. Returns false while unreadable,
    // otherwise whatever AtomicJsonFile.write reports.
    List<Stored> stored = attempts.entrySet().stream().filter(entry -> entry.getValue().attempted)
        .map(entry -> {
          OneTimeSendAttempt value = entry.getValue();
          return new Stored(entry.getKey(), value.requestId, value.account, value.context, value.username,
              value.body, value.maximumCost());
        }).toList();
    return AtomicJsonFile.write(this.path, GSON, stored);
  }

  private record Stored(String key, String requestId, String account, SharingWorldContext context,
                          String username, JsonObject body, int maximumCost) {}
}
