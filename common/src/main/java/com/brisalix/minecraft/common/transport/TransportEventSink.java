package com.brisalix.minecraft.common.transport;

/**
 * Receives events as a name plus an already-serialized JSON payload string.
 */
public interface TransportEventSink {
    void broadcastEvent(String eventName, String payloadJson);
}
