// Stand-in for Minecraft: not the real game.
package net.minecraft.world.entity.ai.goal;

import java.util.function.Predicate;

/** Mobs here have no AI goals, so there is nothing to remove. */
public class GoalSelector {
    public void removeAllGoals(Predicate<Goal> filter) {}
}
