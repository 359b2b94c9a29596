// Stand-in for Minecraft: not the real game.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.world.level.Level;

public abstract class TamableAnimal extends PathfinderMob {
    private UUID ownerId;
    private boolean tame, orderedToSit;

    protected TamableAnimal(EntityType<?> type, Level level) { super(type, level); }

    public void setOwner(LivingEntity owner) { ownerId = owner == null ? null : owner.getUUID(); }
    /**
     * Unlike Minecraft, applySideEffects is ignored here.
     */
    public void setTame(boolean tame, boolean applySideEffects) { this.tame = tame; }
    public void setOrderedToSit(boolean sit) { orderedToSit = sit; }
}
