/*
 * Holds one send of a JSON body with a fixed request id, a private deep copy of the body, and the
 * credit ceiling it was authorized for. prepareAuthorization either marks the send free or fetches
 * a quote and stores it through authorize. Once attempted is set, the authorization can no longer
 * change.
 */
package com.rennotec.client.sharing;

import com.google.gson.JsonObject;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

final class OneTimeSendAttempt
{
  final String requestId;
  final JsonObject body;
  final SharingWorldContext context;
  final String account;
  final String username;
  SharingApiClient.CreditQuote quote;
  boolean attempted;
  boolean inFlight;
  private boolean zeroCostOnly;

  OneTimeSendAttempt(String account, SharingWorldContext context, String username, JsonObject body)
  {
    this(UUID.randomUUID().toString(), account, context, username, body);
  }

  OneTimeSendAttempt(String requestId, String account, SharingWorldContext context, String username, JsonObject body)
  {
    // Parsing and printing the id again normalizes its form; a malformed id throws
    // IllegalArgumentException.
    this.requestId = UUID.fromString(requestId).toString();
    this.account = account;
    this.context = context;
    this.username = username;
    this.body = body.deepCopy();
  }

  void authorize(SharingApiClient.CreditQuote quote)
  {
    if (this.attempted) throw new IllegalStateException("Cannot change an unresolved send authorization");
    this.quote = quote;
    this.zeroCostOnly = false;
  }

  CompletableFuture<Void> prepareAuthorization(boolean knownFree, Supplier<CompletableFuture<SharingApiClient.CreditQuote>> requestQuote)
  {
    // An attempted send keeps the authorization it already has and requests no new quote.
    if (this.attempted) return CompletableFuture.completedFuture(null);
    if (knownFree)
    {
      this.quote = null;
      this.zeroCostOnly = true;
      return CompletableFuture.completedFuture(null);
    }
    return requestQuote.get().thenAccept(this::authorize);
  }

  int maximumCost()
  {
    // Needs a prior authorize or known-free preparation; without either, quote is still null.
    return this.zeroCostOnly ? 0 : this.quote.creditsRequired();
  }
}
