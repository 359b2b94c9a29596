package com.brisalix.minecraft.common.bridge;

/// Client-side access used to forward Brisalix payloads to the connected server.
public interface IClientBridge {
    boolean hasActiveWorld();
    boolean canForwardCommands();
    void forwardCommands(String payloadJson);
    /**
     * The WebSocket server wraps forwarding in this to get off its socket thread.
     */
    void runOnClientThread(Runnable task);
}
