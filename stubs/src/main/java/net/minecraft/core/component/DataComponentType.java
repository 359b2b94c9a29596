// Stand-in for Minecraft: not the real game.
package net.minecraft.core.component;

public record DataComponentType<T>(String name) {}
