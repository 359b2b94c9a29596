// Stand-in for Minecraft: not the real game.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    protected final GoalSelector goalSelector = new GoalSelector();
    protected final GoalSelector targetSelector = new GoalSelector();
    private LivingEntity target;
    private boolean aggressive;

    protected Mob(EntityType<?> type, Level level) { super(type, level); }

    public LivingEntity getTarget() { return target; }
    public void setTarget(LivingEntity target) { this.target = target; }
    public boolean isAggressive() { return aggressive; }
    public void setAggressive(boolean aggressive) { this.aggressive = aggressive; }

    /** Same level and no motion-blocking block on the line between the two eyes (sampled every quarter block). */
    public boolean hasLineOfSight(Entity o) {
        // Both eyes sit at a fixed 1.5 here, unlike Minecraft's per-type eye heights, and a client
        // level always gives false.
        if (o.level() != level() || !(level() instanceof ServerLevel l)) return false;
        int steps = (int) Math.ceil(Math.sqrt(distanceToSqr(o)) * 4);
        for (int i = 1; i < steps; i++) {
            double t = (double) i / steps;
            BlockPos at = BlockPos.containing(getX() + (o.getX() - getX()) * t, getY() + 1.5 + (o.getY() - getY()) * t, getZ() + (o.getZ() - getZ()) * t);
            if (l.getBlockState(at).blocksMotion()) return false;
        }
        return true;
    }
}
