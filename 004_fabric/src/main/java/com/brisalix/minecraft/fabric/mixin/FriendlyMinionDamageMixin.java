/*
 * Intercepts server-side damage to any living entity before vanilla handling, passes the
 * responsible entity to shared game actions, and aborts the hurt when they flag it as minion
 * damage to cancel.
 */
package com.brisalix.minecraft.fabric.mixin;

import com.brisalix.minecraft.fabric.FabricServerGameActions;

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
    @Inject(
            method = "hurtServer",
            at = @At("HEAD"),
            cancellable = true
    )
    private void brisalix$cancelFriendlyMinionDamage(ServerLevel level, DamageSource source, float amount, CallbackInfoReturnable<Boolean> callbackInfo) {
        Entity sourceEntity = source.getEntity();
        // Prefers the causing entity, falling back to the direct one; both can be null.
        Entity attacker = sourceEntity != null ? sourceEntity : source.getDirectEntity();
        // Runs before the cancel check, so it happens even for damage later cancelled.
        FabricServerGameActions.handlePotentialOwnerDamage((Entity) (Object) this, attacker);
        if (FabricServerGameActions.shouldCancelMinionDamage((Entity) (Object) this, attacker)) {
            // Setting a return value cancels hurtServer; false reports no damage dealt.
            callbackInfo.setReturnValue(false);
        }
    }
}
