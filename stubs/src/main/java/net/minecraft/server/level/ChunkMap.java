// Stand-in for Minecraft: not the real game.
package net.minecraft.server.level;

public class ChunkMap {}
