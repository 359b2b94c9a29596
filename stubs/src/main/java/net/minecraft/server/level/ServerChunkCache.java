// Stand-in for Minecraft: not the real game.
package net.minecraft.server.level;

public class ServerChunkCache {
    public final ChunkMap chunkMap = new ChunkMap();
}
