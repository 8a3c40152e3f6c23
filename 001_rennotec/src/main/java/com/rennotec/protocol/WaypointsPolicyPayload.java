/*
 * Sends a protocol version and an int disabled mask over the rennotec:policy custom payload
 * channel. Encoding writes the version as one byte, then the mask as a VarInt. Decoding reads them
 * back in that order and drains whatever is left in the buffer on every path. Short, unreadable or
 * negative-mask input becomes a payload flagged invalid rather than an exception.
 */
package com.rennotec.protocol;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record WaypointsPolicyPayload(int protocolVersion, int disabledMask, boolean valid) implements CustomPacketPayload {
	public static final int PROTOCOL_VERSION = 1;
	public static final Identifier CHANNEL = channel();
	public static final CustomPacketPayload.Type<WaypointsPolicyPayload> TYPE = new CustomPacketPayload.Type<>(CHANNEL);
	public static final StreamCodec<RegistryFriendlyByteBuf, WaypointsPolicyPayload> CODEC =
		new StreamCodec<>() {
			@Override
			public WaypointsPolicyPayload decode(RegistryFriendlyByteBuf buffer) {
				return decodePayload(buffer);
			}

			@Override
			public void encode(RegistryFriendlyByteBuf buffer, WaypointsPolicyPayload payload) {
				buffer.writeByte(payload.protocolVersion);
				buffer.writeVarInt(payload.disabledMask);
			}
		};

	public WaypointsPolicyPayload(int disabledMask) {
		// Uses the same validity rule as decoding: a negative mask makes the payload invalid.
		this(PROTOCOL_VERSION, disabledMask, disabledMask >= 0);
	}

	private static Identifier channel() {
		return Identifier.fromNamespaceAndPath("rennotec", "policy");
	}

	private static WaypointsPolicyPayload decodePayload(RegistryFriendlyByteBuf buffer) {
		// Two bytes is the smallest readable form: one version byte plus a one-byte VarInt.
		// Anything shorter is consumed and reported invalid.
		if (buffer.readableBytes() < 2) {
			buffer.skipBytes(buffer.readableBytes());
			return invalid();
		}
		try {
			int version = buffer.readUnsignedByte();
			int mask = buffer.readVarInt();
			boolean valid = mask >= 0;
			// Any trailing bytes are consumed, so nothing is left unread in the buffer.
			buffer.skipBytes(buffer.readableBytes());
			// An invalid payload keeps the version it read, but its mask is forced to 0.
			return new WaypointsPolicyPayload(version, valid ? mask : 0, valid);
		} catch (RuntimeException ignored) {
			buffer.skipBytes(buffer.readableBytes());
			return invalid();
		}
	}

	private static WaypointsPolicyPayload invalid() {
		return new WaypointsPolicyPayload(0, 0, false);
	}

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
