// Stand-in for Minecraft: not the real game.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.LivingEntity;

/** Nothing is rendered here, so nothing asks. */
public abstract class LivingEntityRenderer {
    /**
     * Always false here, unlike Minecraft, which checks the entity's custom name.
     */
    public static boolean isEntityUpsideDown(LivingEntity entity) { return false; }
}
