/*
 * Mixin invoker interface that exposes the bee's private setHasStung method so callers can set
 * whether a bee has stung.
 */
package com.brisalix.minecraft.fabric.mixin;

import net.minecraft.world.entity.animal.bee.Bee;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Bee.class)
public interface BeeMinionAccessor {
  @Invoker("setHasStung")
  void brisalix$setHasStung(boolean hasStung);
}
