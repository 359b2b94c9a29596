/*
 * Client-only mixin that lets a living entity render upside down when BrisalixFlippedEntityTracker
 * marks it as flipped, as well as in the game's own upside-down cases.
 */
package com.brisalix.minecraft.fabric.mixin;

import com.brisalix.minecraft.fabric.client.BrisalixFlippedEntityTracker;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(LivingEntityRenderer.class)
abstract class BrisalixFlippedLivingEntityRendererMixin {

  @Inject(method = "isEntityUpsideDown", at = @At("RETURN"), cancellable = true)
  private static void brisalix$isEntityUpsideDown(LivingEntity livingEntity, CallbackInfoReturnable<Boolean> cir) {
    // If vanilla already said upside down, that answer is kept and the tracker lookup is skipped.
    if (cir.getReturnValueZ()) {
      return;
    }
    // This can only turn false into true, so it never un-flips an entity that vanilla flips.
    if (BrisalixFlippedEntityTracker.isFlipped(livingEntity)) {
      cir.setReturnValue(true);
    }
  }
}
