// Stand-in for Fabric API: not the real thing.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;

/** Singleplayer loop-back: payloads go through their codec straight to the integrated server's receiver. */
public final class ClientPlayNetworking {
    private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {}

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.put(type, handler) == null;
    }

    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        // Checks the integrated server's receivers directly, not the channels a server announced.
        return Minecraft.getInstance().player != null && ServerPlayNetworking.hasReceiver(type);
    }

    public static void send(CustomPacketPayload payload) {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null) throw new IllegalStateException("Cannot send a payload while no world is joined");
        MinecraftServer server = client.getSingleplayerServer();
        CustomPacketPayload received = PayloadTypeRegistry.serverboundPlay().transfer(payload);
        // Fabric queues the payload on the connection; here the server handler runs at once on the
        // calling thread, before send returns.
        ServerPlayNetworking.receive(received, server.getPlayerList().getPlayer(server.getSingleplayerProfile().id()), server);
    }

    /** Stand-in wiring: whether this side has a receiver for the type. */
    public static boolean hasReceiver(CustomPacketPayload.Type<?> type) { return RECEIVERS.containsKey(type); }

    /** Stand-in wiring: a payload arriving from the server. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void receive(T payload) {
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.type());
        if (handler != null) handler.receive(payload, new Context(Minecraft.getInstance()));
    }

    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(Minecraft client) {}
}
