/*
 * Network payload that carries a single JSON string under the forward_commands payload type from
 * FabricVersionNetworking. Its stream codec writes and reads that string as one length-capped UTF
 * string.
 */
package com.brisalix.minecraft.fabric.network;

import com.brisalix.minecraft.fabric.FabricVersionNetworking;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record BrisalixCommandForwardPayload(String json) implements CustomPacketPayload {
  public static final CustomPacketPayload.Type<BrisalixCommandForwardPayload> ID = FabricVersionNetworking.payloadType("forward_commands");
  /**
   * Both directions cap the string at 32767 characters, so the read limit matches the write limit;
   * writing a longer string fails to encode.
   */
  public static final StreamCodec<RegistryFriendlyByteBuf, BrisalixCommandForwardPayload> CODEC = StreamCodec.of(
    (buf, payload) -> buf.writeUtf(payload.json(), 32767),
    buf -> new BrisalixCommandForwardPayload(buf.readUtf(32767))
  );

  @Override
  public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
    return ID;
  }
}
