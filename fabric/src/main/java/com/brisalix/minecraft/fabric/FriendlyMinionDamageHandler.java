/*
 * Decides whether damage to a victim is cancelled, by delegating to FabricServerGameActions.
 */
package com.brisalix.minecraft.fabric;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

public final class FriendlyMinionDamageHandler {
    private FriendlyMinionDamageHandler() {
    }

    public static boolean shouldCancel(Entity victim, DamageSource source) {
        // The causing entity wins, falling back to the direct one. Owner-damage handling runs
        // before the cancel check.
        Entity attacker = source.getEntity();
        if (attacker == null) {
            attacker = source.getDirectEntity();
        }
        FabricServerGameActions.handlePotentialOwnerDamage(victim, attacker);
        return FabricServerGameActions.shouldCancelMinionDamage(victim, attacker);
    }
}
