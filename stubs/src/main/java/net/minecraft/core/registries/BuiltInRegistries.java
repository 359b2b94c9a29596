// Stand-in for Minecraft: not the real game.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    private BuiltInRegistries() {}

    public static final Registry<Block> BLOCK = new Registry<>(Block::new, Block::id);
    public static final Registry<Item> ITEM = new Registry<>(id -> new Item(id, 0), Item::id);
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>(EntityType::new, EntityType::id);
    public static final Registry<SoundEvent> SOUND_EVENT = new Registry<>(SoundEvent::new, SoundEvent::location);
}
