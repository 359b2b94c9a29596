// Stand-in for Fabric API: not the real thing.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class PayloadTypeRegistry {
    private static final PayloadTypeRegistry SERVERBOUND = new PayloadTypeRegistry(), CLIENTBOUND = new PayloadTypeRegistry();
    private final Map<CustomPacketPayload.Type<?>, StreamCodec<? super RegistryFriendlyByteBuf, ?>> codecs = new ConcurrentHashMap<>();

    public static PayloadTypeRegistry serverboundPlay() { return SERVERBOUND; }

    public static PayloadTypeRegistry clientboundPlay() { return CLIENTBOUND; }

    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        // A second codec for the same type silently replaces the first; Fabric throws instead.
        codecs.put(type, codec);
    }

    /** The loop-back wire: encodes the payload through its registered codec into a buffer and decodes it from there. */
    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> T transfer(T payload) {
        StreamCodec<? super RegistryFriendlyByteBuf, T> codec = (StreamCodec<? super RegistryFriendlyByteBuf, T>) codecs.get(payload.type());
        if (codec == null) throw new IllegalArgumentException("Payload type not registered: " + payload.type().id());
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        codec.encode(buf, payload);
        return codec.decode(buf);
    }
}
