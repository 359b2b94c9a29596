/*
 * Mixin that runs at the start of every living entity's hurtServer and stops the hit before any
 * vanilla damage logic whenever FriendlyMinionDamageHandler.shouldCancel returns true for this
 * entity and damage source.
 */
package com.brisalix.minecraft.fabric.mixin;

import com.brisalix.minecraft.fabric.FriendlyMinionDamageHandler;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
abstract class FriendlyMinionDamageMixin {
  @Inject(method = "hurtServer", at = @At("HEAD"), cancellable = true)
  private void brisalix$cancelFriendlyMinionDamage(ServerLevel level, DamageSource source, float amount, CallbackInfoReturnable<Boolean> cir) {
    // The cast through Object is how a mixin refers to the instance it is injected into.
    if (FriendlyMinionDamageHandler.shouldCancel((Entity) (Object) this, source)) {
      // Returning false tells the caller that no damage was dealt, and the rest of hurtServer
      // never runs.
      cir.setReturnValue(false);
    }
  }
}
