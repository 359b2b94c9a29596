/*
 * Gives the client command tree Brigadier literal and argument builders whose source type is fixed
 * to FabricClientCommandSource, in a class marked for the client environment only.
 */
package com.brisalix.minecraft.fabric.client;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;

/** Brigadier builders for client commands. */
@Environment(EnvType.CLIENT)
final class FabricClientCommandBuilders {
    /**
     * Holds only static helpers, so the private constructor keeps the class from being
     * instantiated.
     */
    private FabricClientCommandBuilders() {}

    static LiteralArgumentBuilder<FabricClientCommandSource> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    /**
     * Fixing the source type here lets callers write argument(name, type) without spelling out the
     * generic source parameter each time.
     */
    static <T> RequiredArgumentBuilder<FabricClientCommandSource, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }
}
