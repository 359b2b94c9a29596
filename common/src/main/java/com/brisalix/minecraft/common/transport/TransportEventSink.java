package com.brisalix.minecraft.common.transport;

/**
 * Receives log events as a level (info/warn/error) plus a plain message.
 */
public interface TransportEventSink {
    void broadcastEvent(String level, String message);
}
