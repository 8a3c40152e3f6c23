/*
 * Works out why sharing is blocked, from a JSON payload, a raw body or HTTP response headers. It
 * falls back to UPDATE_REQUIRED whenever nothing points to SERVICE_UNAVAILABLE.
 */
package com.rennotec.client.sharing;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.http.HttpResponse;

enum SharingBlockReason {
	UPDATE_REQUIRED,
	SERVICE_UNAVAILABLE;

	static SharingBlockReason parse(JsonObject payload) {
		if (payload == null) return UPDATE_REQUIRED;
		// A boolean false for update_available decides before reason is read, while the string
		// "false" is not a boolean and is ignored.
		JsonElement update = payload.get("update_available");
		if (update != null && update.isJsonPrimitive()
				&& update.getAsJsonPrimitive().isBoolean()
				&& !update.getAsBoolean()) return SERVICE_UNAVAILABLE;
		JsonElement reason = payload.get("reason");
		if (reason != null && reason.isJsonPrimitive()
				&& reason.getAsJsonPrimitive().isString()
				&& "service_unavailable".equals(reason.getAsString())) {
			return SERVICE_UNAVAILABLE;
		}
		return UPDATE_REQUIRED;
	}

	/**
	 * The plain text service_unavailable is matched first, and malformed JSON or a body that is
	 * not an object falls back to UPDATE_REQUIRED.
	 */
	static SharingBlockReason parse(String body) {
		if ("service_unavailable".equals(body)) return SERVICE_UNAVAILABLE;
		try {
			return parse(JsonParser.parseString(body).getAsJsonObject());
		} catch (RuntimeException malformed) {
			return UPDATE_REQUIRED;
		}
	}

	static SharingBlockReason fromResponse(HttpResponse<?> response) {
		String reason = response.headers()
			.firstValue("X-RennoTec-Block-Reason").orElse("");
		String update = response.headers()
			.firstValue("X-RennoTec-Update-Available").orElse("");
		// Headers are checked first, with the unavailable signals before the update ones. So
		// reason service_unavailable with update true gives SERVICE_UNAVAILABLE. With neither
		// header, a String body is parsed, and a non-String body is treated as empty text, which
		// gives UPDATE_REQUIRED.
		if ("service_unavailable".equals(reason)
				|| "false".equalsIgnoreCase(update)) return SERVICE_UNAVAILABLE;
		if ("update_required".equals(reason)
				|| "true".equalsIgnoreCase(update)) return UPDATE_REQUIRED;
		return parse(response.body() instanceof String body ? body : "");
	}
}
