// Stand-in for Minecraft: not the real game.
package net.minecraft.resources;

public record ResourceKey<T>(Identifier identifier) {}
