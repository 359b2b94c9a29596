/*
 * Mixin invoker interface that exposes ChunkMap's private addEntity and removeEntity, so callers
 * can register or unregister an entity with the chunk map directly.
 */
package com.brisalix.minecraft.fabric.mixin;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ChunkMap.class)
public interface ChunkMapAccessor {
  @Invoker("addEntity")
  void brisalix$addEntity(Entity entity);

  @Invoker("removeEntity")
  void brisalix$removeEntity(Entity entity);
}
