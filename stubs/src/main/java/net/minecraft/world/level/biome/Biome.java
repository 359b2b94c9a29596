// Stand-in for Minecraft: not the real game.
package net.minecraft.world.level.biome;

public final class Biome {}
