// Stand-in for Forge's net.minecraftforge.network.ChannelBuilder: builds a named payload channel and its handlers.
package net.minecraftforge.network;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraftforge.event.network.CustomPayloadEvent;

/**
 * Builds a channel from its name, version, optional flag, protocol, flow and payload handlers
 * (keyed by payload type id, so a repeated id keeps the last), then stores an unmodifiable copy in
 * a static name-keyed map that channel(name) reads under the same class lock. Building the same
 * name again replaces the earlier channel.
 */
public final class ChannelBuilder {
    private static final Map<Identifier, Channel> CHANNELS = new LinkedHashMap<>();

    private final Identifier name;
    private int version;
    private boolean optional;

    private ChannelBuilder(Identifier name) {
        this.name = name;
    }

    public static ChannelBuilder named(Identifier name) {
        return new ChannelBuilder(name);
    }

    public ChannelBuilder networkProtocolVersion(int version) {
        this.version = version;
        return this;
    }

    public ChannelBuilder optional() {
        this.optional = true;
        return this;
    }

    public PayloadChannelBuilder payloadChannel() {
        return new PayloadChannelBuilder();
    }

    /** The channels built, by name; the start hands received payloads to them. */
    public static synchronized Channel channel(Identifier name) {
        return CHANNELS.get(name);
    }

    public record Handler<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, BiConsumer<T, CustomPayloadEvent.Context> handler) {
    }

    public record Channel(Identifier name, int version, boolean optional, NetworkProtocol protocol, PacketFlow flow,
            Map<Identifier, Handler<?>> handlers) {
    }

    public final class PayloadChannelBuilder {
        private NetworkProtocol protocol;
        private PacketFlow flow;
        private final Map<Identifier, Handler<?>> handlers = new LinkedHashMap<>();

        public PayloadChannelBuilder protocol(NetworkProtocol protocol) {
            this.protocol = protocol;
            return this;
        }

        public PayloadChannelBuilder flow(PacketFlow flow) {
            this.flow = flow;
            return this;
        }

        public <T extends CustomPacketPayload> PayloadChannelBuilder add(CustomPacketPayload.Type<T> type,
                StreamCodec<? super RegistryFriendlyByteBuf, T> codec, BiConsumer<T, CustomPayloadEvent.Context> handler) {
            handlers.put(type.id(), new Handler<>(type, codec, handler));
            return this;
        }

        public Channel build() {
            Channel channel = new Channel(name, version, optional, protocol, flow, Map.copyOf(handlers));
            synchronized (ChannelBuilder.class) {
                CHANNELS.put(name, channel);
            }
            return channel;
        }
    }
}
