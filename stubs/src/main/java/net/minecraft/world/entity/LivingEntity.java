// Stand-in for Minecraft: not the real game.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health = 20;

    protected LivingEntity(EntityType<?> type, Level level) { super(type, level); }

    public float getHealth() { return health; }

    /**
     * Clamps to a fixed 20 here, while Minecraft clamps to the entity's maximum health.
     */
    public void setHealth(float value) { health = Math.max(0, Math.min(20, value)); }

    public boolean isAlive() { return !isRemoved() && health > 0; }

    public boolean hurt(DamageSource source, float amount) { return level() instanceof ServerLevel l && hurtServer(l, source, amount); }

    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerable() || !isAlive()) return false;
        setHealth(health - amount);
        return true;
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
}
