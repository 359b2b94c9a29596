/*
 * Bridge identity and version values sent in hello and state messages.
 */
package com.brisalix.minecraft.common.bridge;

public record RuntimeBridgeInfo(
        String bridgeId,
        String bridgeKind,
        String minecraftVersion,
        String runtimeVersion,
        String serverName) {
}
