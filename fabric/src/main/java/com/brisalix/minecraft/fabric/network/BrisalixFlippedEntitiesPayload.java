/*
 * Network payload that carries one string named entityIds under the flipped_entities payload type,
 * and is encoded with a length-capped UTF stream codec.
 */
package com.brisalix.minecraft.fabric.network;

import com.brisalix.minecraft.fabric.FabricVersionNetworking;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record BrisalixFlippedEntitiesPayload(String entityIds) implements CustomPacketPayload {
  public static final CustomPacketPayload.Type<BrisalixFlippedEntitiesPayload> ID = FabricVersionNetworking.payloadType("flipped_entities");
  /**
   * The 32767-character cap bounds how many ids fit in one payload, and a longer string fails to
   * encode instead of being cut short.
   */
  public static final StreamCodec<RegistryFriendlyByteBuf, BrisalixFlippedEntitiesPayload> CODEC = StreamCodec.of(
    (buf, payload) -> buf.writeUtf(payload.entityIds(), 32767),
    buf -> new BrisalixFlippedEntitiesPayload(buf.readUtf(32767))
  );

  @Override
  public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
    return ID;
  }
}
