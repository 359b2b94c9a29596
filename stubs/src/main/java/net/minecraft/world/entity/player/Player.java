// Stand-in for Minecraft: not the real game.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile profile;
    private final Inventory inventory = new Inventory();
    private final FoodData foodData = new FoodData();
    public AbstractContainerMenu containerMenu = new AbstractContainerMenu();

    protected Player(Level level, GameProfile profile) {
        super(new EntityType<>(Identifier.withDefaultNamespace("player")), level);
        this.profile = profile;
        this.uuid = profile.id();
    }

    public NameAndId nameAndId() { return new NameAndId(profile.id(), profile.name()); }

    public Inventory getInventory() { return inventory; }

    public FoodData getFoodData() { return foodData; }

    /** Puts the stack into the world as an item entity at the player's hands. */
    public ItemEntity drop(ItemStack stack, boolean dropAround, boolean includeThrowerName) {
        // dropAround and includeThrowerName are ignored, and the item gets no motion or pickup
        // delay, unlike Minecraft.
        ItemEntity item = new ItemEntity(level(), getX(), getY() + 1.3, getZ(), stack);
        if (level() instanceof ServerLevel l) l.addFreshEntity(item);
        return item;
    }

    @Override public ItemStack getItemBySlot(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? inventory.getNonEquipmentItems().get(inventory.getSelectedSlot()) : super.getItemBySlot(slot);
    }

    @Override public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) inventory.setSelectedItem(stack);
        else super.setItemSlot(slot, stack);
    }
}
