// Stand-in for Minecraft: not the real game.
package net.minecraft.world.entity.item;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private final ItemStack item;
    private int pickupDelay;

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        super(new EntityType<>(Identifier.withDefaultNamespace("item")), level);
        setPos(x, y, z);
        this.item = item;
    }

    public ItemStack getItem() { return item; }

    /**
     * Only stored here; Minecraft counts it down each tick.
     */
    public void setPickUpDelay(int ticks) { pickupDelay = ticks; }
}
