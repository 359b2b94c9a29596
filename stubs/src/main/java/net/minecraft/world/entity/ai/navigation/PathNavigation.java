// Stand-in for Minecraft: not the real game.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;

/** No path-finding here: no path is ever found, so callers move the mob themselves. */
public class PathNavigation {
    public boolean moveTo(Entity target, double speed) { return false; }
}
