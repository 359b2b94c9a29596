/*
 * Registers the two payload codecs by direction. The command-forward payload travels from client
 * to server, and the flipped-entities payload from server to client.
 */
package com.brisalix.minecraft.fabric;

import com.brisalix.minecraft.fabric.network.BrisalixCommandForwardPayload;
import com.brisalix.minecraft.fabric.network.BrisalixFlippedEntitiesPayload;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Registers the mod's custom payload types and builds their ids.
 */
public final class FabricVersionNetworking {
    private FabricVersionNetworking() {
    }

    public static void registerPayloadTypes() {
        PayloadTypeRegistry.serverboundPlay().register(BrisalixCommandForwardPayload.ID, BrisalixCommandForwardPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(BrisalixFlippedEntitiesPayload.ID, BrisalixFlippedEntitiesPayload.CODEC);
    }

    /**
     * Ids share the mod's namespace, so the path "x" gives brisalix-minecraft:x. The caller's
     * context fixes T.
     */
    public static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> payloadType(String path) {
        return new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath(BrisalixFabricMod.MOD_ID, path));
    }
}
