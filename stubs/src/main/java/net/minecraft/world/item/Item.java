// Stand-in for Minecraft: not the real game.
package net.minecraft.world.item;

import net.minecraft.resources.Identifier;

/** An item is its id and its durability (0: not damageable). */
public record Item(Identifier id, int maxDamage) {}
