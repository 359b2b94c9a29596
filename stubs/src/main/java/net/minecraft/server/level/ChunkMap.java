// Stand-in for Minecraft: not the real game.
package net.minecraft.server.level;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.world.entity.Entity;

/** The entities whose changes are sent to the players. */
public class ChunkMap {
    private final Set<Entity> tracked = new HashSet<>();

    protected void addEntity(Entity entity) { tracked.add(entity); }

    protected void removeEntity(Entity entity) { tracked.remove(entity); }
}
