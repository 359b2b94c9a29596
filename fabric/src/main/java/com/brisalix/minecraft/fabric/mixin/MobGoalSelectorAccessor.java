/*
 * Mixin accessor interface that exposes a mob's goal and target selectors, so callers can reach
 * the AI goal lists that Mob does not make public.
 */
package com.brisalix.minecraft.fabric.mixin;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.GoalSelector;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Mob.class)
public interface MobGoalSelectorAccessor {
  @Accessor("goalSelector")
  GoalSelector brisalix$getGoalSelector();

  @Accessor("targetSelector")
  GoalSelector brisalix$getTargetSelector();
}
