/*
 * Hooks the start of every projectile's onHit and passes the projectile and its hit result to
 * FabricServerGameActions first; when that returns true, the vanilla impact is cancelled.
 */
package com.brisalix.minecraft.fabric.mixin;

import com.brisalix.minecraft.fabric.FabricServerGameActions;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Projectile.class)
abstract class ProjectileImpactMixin {
  @Inject(method = "onHit", at = @At("HEAD"), cancellable = true)
  private void brisalix$handleProjectileImpact(HitResult hitResult, CallbackInfo ci) {
    // The projectile is handed over before vanilla code touches the hit, so an effect can act on
    // it first.
    if (FabricServerGameActions.handleProjectileHit((Projectile) (Object) this, hitResult)) {
      // If an effect consumed the projectile, avoid vanilla onHit damage/impact logic.
      ci.cancel();
    }
  }
}
