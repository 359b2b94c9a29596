// Stand-in for Minecraft: not the real game.
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;

public abstract class PathfinderMob extends Mob {
    private final PathNavigation navigation = new PathNavigation();

    protected PathfinderMob(EntityType<?> type, Level level) { super(type, level); }

    public PathNavigation getNavigation() { return navigation; }
}
