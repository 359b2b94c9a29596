// Stand-in for Minecraft: not the real game.
package net.minecraft.world.item.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.core.Holder;

/**
 * Levels are not checked here; the game throws outside 0 to 255.
 */
public record ItemEnchantments(Map<Holder<Enchantment>, Integer> levels) {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of());

    public boolean isEmpty() { return levels.isEmpty(); }

    public static final class Mutable {
        private final Map<Holder<Enchantment>, Integer> levels;

        public Mutable(ItemEnchantments from) { levels = new LinkedHashMap<>(from.levels); }

        public Set<Holder<Enchantment>> keySet() { return levels.keySet(); }

        public void removeIf(Predicate<Holder<Enchantment>> filter) { levels.keySet().removeIf(filter); }

        public ItemEnchantments toImmutable() { return new ItemEnchantments(Map.copyOf(levels)); }
    }
}
