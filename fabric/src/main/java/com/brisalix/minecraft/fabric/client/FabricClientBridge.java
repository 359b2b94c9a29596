/*
 * Client-side bridge that reports whether a local player exists, checks whether the connected
 * server accepts the command-forward payload, sends JSON text in that payload, and hands tasks to
 * the Minecraft client thread.
 */
package com.brisalix.minecraft.fabric.client;

import com.brisalix.minecraft.common.bridge.IClientBridge;
import com.brisalix.minecraft.fabric.network.BrisalixCommandForwardPayload;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;

@Environment(EnvType.CLIENT)
final class FabricClientBridge implements IClientBridge {
    @Override
    public boolean hasActiveWorld() {
        // The local player is non-null only while the client is in a world.
        return Minecraft.getInstance().player != null;
    }

    @Override
    public boolean canForwardCommands() {
        // True only when the server side has registered this payload's channel.
        return ClientPlayNetworking.canSend(BrisalixCommandForwardPayload.ID);
    }

    @Override
    public void forwardCommands(String payloadJson) {
        ClientPlayNetworking.send(new BrisalixCommandForwardPayload(payloadJson));
    }

    @Override
    public void runOnClientThread(Runnable task) {
        // Tasks run on the client thread.
        Minecraft.getInstance().execute(task);
    }
}
