/*
 * Turns server-clock warp deadlines into local times using the HTTP Date header and local request
 * timing. An unparseable date gives UNKNOWN, which leaves states unchanged.
 */
package com.rennotec.client.sharing;

record PartyWarpClock(long serverTime, long startedAt, long receivedAt) {
	static final PartyWarpClock UNKNOWN = new PartyWarpClock(0, 0, 0);

	static PartyWarpClock from(String httpDate, long requestStartedAt, long responseReceivedAt) {
		try {
			long reported = java.time.ZonedDateTime.parse(httpDate, java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME)
					.toInstant().toEpochMilli();
			return new PartyWarpClock(reported, requestStartedAt, responseReceivedAt);
		} catch (RuntimeException ignored) {
			return UNKNOWN;
		}
	}

	PartyWarpState localize(PartyWarpState state) {
		if (serverTime == 0L) return state;
		// Zero deadlines stay zero. Cooldown uses receipt time, e.g. server 10,000, cooldown
		// 12,000, received 500 gives 2,500. Expiry uses request start minus 999 ms.
		return new PartyWarpState(state.supported(), state.policyReady(), state.allowed(),
				state.leader(),
				state.cooldownUntil() == 0L ? 0L : receivedAt + state.cooldownUntil() - serverTime,
				state.requestId(),
				state.requestExpiresAt() == 0L ? 0L : startedAt + state.requestExpiresAt() - serverTime - 999L);
	}
}
