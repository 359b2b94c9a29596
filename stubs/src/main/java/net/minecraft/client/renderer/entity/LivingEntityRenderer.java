// Stand-in for Minecraft: not the real game.
package net.minecraft.client.renderer.entity;

/** Target of BrisalixFlippedLivingEntityRendererMixin. */
public abstract class LivingEntityRenderer {
}
