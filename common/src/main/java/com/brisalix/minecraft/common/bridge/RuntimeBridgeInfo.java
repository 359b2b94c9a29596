/*
 * Fixed identity and version values of the running bridge, plus its capabilities, copied into
 * hello, state and result messages.
 */
package com.brisalix.minecraft.common.bridge;

import com.brisalix.minecraft.common.protocol.MinecraftCapabilities;

public record RuntimeBridgeInfo(
        String bridgeId,
        String bridgeKind,
        String minecraftVersion,
        String runtimeVersion,
        String serverName,
        MinecraftCapabilities minecraftCapabilities
) {
}
