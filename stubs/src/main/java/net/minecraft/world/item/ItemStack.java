// Stand-in for Minecraft: not the real game.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.component.DataComponentType;

@SuppressWarnings("unchecked")
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);
    private final Item item;
    private final int count;
    private int damage;
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();

    public ItemStack(Item item) { this(item, 1); }

    public ItemStack(Item item, int count) { this.item = item; this.count = count; }

    public Item getItem() { return item; }

    public int getCount() { return count; }

    public boolean isEmpty() { return count <= 0 || item.equals(Items.AIR); }

    public boolean isDamageableItem() { return item.maxDamage() > 0; }

    public int getDamageValue() { return damage; }

    public void setDamageValue(int value) { damage = Math.max(0, Math.min(value, item.maxDamage())); }

    public <T> T getOrDefault(DataComponentType<T> type, T fallback) { return (T) components.getOrDefault(type, fallback); }

    public <T> T set(DataComponentType<T> type, T value) { return (T) components.put(type, value); }

    public <T> T remove(DataComponentType<T> type) { return (T) components.remove(type); }

    /**
     * An empty stack copies to a new instance here, while Minecraft returns EMPTY itself.
     */
    public ItemStack copy() {
        ItemStack copy = new ItemStack(item, count);
        copy.damage = damage;
        copy.components.putAll(components);
        return copy;
    }
}
