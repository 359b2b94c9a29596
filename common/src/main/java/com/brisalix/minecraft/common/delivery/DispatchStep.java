package com.brisalix.minecraft.common.delivery;

/**
 * One payload to forward, optionally after a delay in milliseconds.
 */
public record DispatchStep(long delayMs, String messageType, String payloadJson) {
}
