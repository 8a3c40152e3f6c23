/*
 * Keeps leaving or disbanding a sharing party until the server confirms it, including parties that
 * are still being created or joined when the user confirms. confirmed queues a Departure and
 * attaches one to each matching in-flight CreateAttempt; finishCreate or finishAcceptance later
 * moves that attached departure into the queue. tick, called with the signed-in account and token,
 * sends leave or disband requests, or first looks the party up when its id is unknown, and applies
 * each result through client.execute. blocked and pending let callers hold back party activity for
 * an account while its cleanup is outstanding.
 */
package com.rennotec.client.sharing;

import com.rennotec.WaypointsMod;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.client.Minecraft;

final class NativePartyCleanup
{
  /**
   * Departures worked through by tick. An entry is removed only on success, when a reread shows
   * the membership is gone, or when discovery finds no party for the server key.
   */
  private final List<Departure> departures = new ArrayList<>();
  /**
   * Create or accept calls started through beginCreate or beginAcceptance and not yet finished;
   * confirmed attaches departures to these.
   */
  private final List<CreateAttempt> creates = new ArrayList<>();
  /**
   * Account whose party actions stay held back from confirmed until resume clears it; the empty
   * string means none.
   */
  private String suppressedAccount = "";

  CreateAttempt beginCreate(String account, String serverKey)
  {
    CreateAttempt attempt = new CreateAttempt(account, serverKey);
    this.creates.add(attempt);
    return attempt;
  }

  /**
   * Records the party being joined, so a departure attached later targets that id and leaves it
   * rather than disbanding it.
   */
  CreateAttempt beginAcceptance(String account, String serverKey, String partyId)
  {
    CreateAttempt attempt = this.beginCreate(account, serverKey);
    attempt.acceptedPartyId = partyId;
    return attempt;
  }

  /**
   * Returns true when the join may stand. Returns false when a departure was attached meanwhile,
   * and queues that departure so tick leaves the party just joined.
   */
  boolean finishAcceptance(CreateAttempt attempt)
  {
    this.creates.remove(attempt);
    if (attempt.departure != null && !this.departures.contains(attempt.departure)) this.departures.add(attempt.departure);
    return attempt.departure == null;
  }

  /**
   * If creation succeeded, the departure takes the new id and skips discovery; with a null party
   * it stays in discovery mode and tick looks the party up by context.
   */
  void finishCreate(CreateAttempt attempt, SharingApiClient.WaypointParty party)
  {
    this.creates.remove(attempt);
    Departure departure = attempt.departure;
    if (departure == null) return;
    if (party != null)
    {
      departure.partyId = party.partyId();
      departure.discover = false;
    }
    if (!this.departures.contains(departure)) this.departures.add(departure);
  }

  void confirmed(String account, SharingWorldContext context, PartySyncService.Info party, boolean disband)
  {
    this.suppressedAccount = account;
    // A local-only party has no server id, so passing the empty string makes the Departure
    // discover the id first.
    Departure departure = new Departure(account, context, party.localOnly() ? "" : party.partyId(), disband);
    this.departures.add(departure);
    for (CreateAttempt attempt : this.creates)
    {
      // Only attempts for the same account (ignoring case) on the same server key are affected,
      // each at most once; with a null context nothing is attached.
      if (attempt.departure != null || !attempt.account.equalsIgnoreCase(account) || context == null
          || !attempt.serverKey.equals(context.serverKey())) continue;
      // A party still being created is disbanded if disband was asked; a party being joined
      // (non-blank acceptedPartyId) is always left.
      attempt.departure = new Departure(account, context, attempt.acceptedPartyId,
          attempt.acceptedPartyId.isBlank() && disband);
    }
  }

  void resume(String account)
  {
    if (account.equalsIgnoreCase(this.suppressedAccount)) this.suppressedAccount = "";
  }

  boolean blocked(String account)
  {
    return !account.isBlank() && (account.equalsIgnoreCase(this.suppressedAccount) || this.pending(account));
  }

  boolean pending(String account)
  {
    return this.departures.stream().anyMatch(value -> value.account.equalsIgnoreCase(account))
        || this.creates.stream().anyMatch(value -> value.departure != null && value.departure.account.equalsIgnoreCase(account));
  }

  void tick(Minecraft client, SharingApiClient api, String account, String token)
  {
    long now = System.currentTimeMillis();
    // Iterates a copy so removals made by completion callbacks cannot disturb the loop. Skips
    // other accounts, requests already in flight, backoff that has not elapsed, and departures
    // still tied to an unfinished create.
    for (Departure departure : List.copyOf(this.departures))
    {
      if (!departure.account.equalsIgnoreCase(account) || departure.pending || now < departure.retryAt
          || this.creates.stream().anyMatch(value -> value.departure == departure)) continue;
      departure.pending = true;
      if (departure.discover)
      {
        if (departure.context == null)
        {
          departure.pending = false;
          continue;
        }
        // A failed lookup backs off and retries. A party on the same server key supplies the id,
        // and retryAt is reset to 0 so the next tick sends the request at once. Otherwise nothing
        // is left to leave and the departure is dropped.
        api.party(token, departure.context).whenComplete((party, error) -> client.execute(() -> {
          departure.pending = false;
          departure.retryAt = System.currentTimeMillis() + 3000L;
          if (error != null)
          {
            retry(departure);
            return;
          }
          if (party != null && departure.context.serverKey().equals(party.serverKey()))
          {
            departure.partyId = party.partyId();
            departure.discover = false;
            departure.retryAt = 0L;
            resolveHostOnlyDeparture(departure, party);
          } else this.departures.remove(departure);
        }));
        continue;
      }
      CompletableFuture<Void> request = departure.disband ? api.disbandParty(token, departure.partyId)
          : api.leaveParty(token, departure.partyId);
      request.whenComplete((ignored, error) -> client.execute(() -> {
        // party_not_found and not_in_party count as success. Other errors reread the party: no
        // party or a different one means the membership is gone. A failed read or the same party
        // keeps the departure with backoff, and the same party may turn it into a disband.
        if (error != null && !alreadyAbsent(error))
        {
          if (departure.context == null)
          {
            retry(departure);
            return;
          }
          api.party(token, departure.context).whenComplete((party, readError) -> client.execute(() -> {
            retry(departure);
            if (readError == null && (party == null || !departure.partyId.equals(party.partyId())))
            {
              this.departures.remove(departure);
            } else if (readError == null) resolveHostOnlyDeparture(departure, party);
          }));
          return;
        }
        departure.pending = false;
        this.departures.remove(departure);
      }));
    }
  }

  /**
   * Turns a leave into a disband when the member list is empty, canCoordinate is set and
   * logicalOwner holds for the departing account.
   */
  private static void resolveHostOnlyDeparture(Departure departure, SharingApiClient.WaypointParty party)
  {
    if (party.members().isEmpty() && party.canCoordinate()
        && PartySyncService.Info.logicalOwner(party, departure.account)) departure.disband = true;
  }

  /**
   * The wait grows by 3 s per failure, capped at 30 s: failure 1 waits 3000 ms, failure 4 waits
   * 12000 ms, failure 10 and later 30000 ms. A warning is logged on the first failure and on every
   * tenth.
   */
  private static void retry(Departure departure)
  {
    departure.pending = false;
    departure.failures++;
    if (departure.failures == 1 || departure.failures % 10 == 0)
      WaypointsMod.LOGGER.warn("Party departure cleanup is still pending (attempt {}); retrying the previous membership.",
          departure.failures);
    departure.retryAt = System.currentTimeMillis() + Math.min(30_000L, 3_000L * departure.failures);
  }

  private static boolean alreadyAbsent(Throwable error)
  {
    // Unwraps one CompletionException layer so the server error code on the cause can be checked.
    Throwable cause = error instanceof CompletionException && error.getCause() != null
        ? error.getCause() : error;
    return cause instanceof SharingApiClient.SharingApiException api
        && ("party_not_found".equals(api.errorCode()) || "not_in_party".equals(api.errorCode()));
  }

  static final class CreateAttempt
  {
    private final String account;
    private final String serverKey;
    private Departure departure;
    private String acceptedPartyId = "";

    CreateAttempt(String account, String serverKey)
    {
      this.account = account;
      this.serverKey = serverKey;
    }
  }

  private static final class Departure
  {
    final String account;
    final SharingWorldContext context;
    boolean disband;
    String partyId;
    boolean discover;
    boolean pending;
    long retryAt;
    int failures;

    Departure(String account, SharingWorldContext context, String partyId, boolean disband)
    {
      this.account = account;
      this.context = context;
      this.partyId = partyId;
      this.disband = disband;
      // A null or blank id means the party must be looked up before it can be left.
      this.discover = partyId == null || partyId.isBlank();
    }
  }
}
