// Stand-in for Minecraft: not the real game.
package net.minecraft.world.entity.animal.bee;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class Bee extends PathfinderMob {
    private boolean hasStung;

    public Bee(EntityType<?> type, Level level) { super(type, level); }

    private void setHasStung(boolean hasStung) { this.hasStung = hasStung; }
}
