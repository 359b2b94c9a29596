// Stand-in for Minecraft: not the real game.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.world.item.ItemStack;

/** The 36 main slots (0-8 the hotbar); armour and offhand are the player's equipment slots. */
public class Inventory {
    private final List<ItemStack> items = new ArrayList<>(Collections.nCopies(36, ItemStack.EMPTY));
    private int selected;

    public List<ItemStack> getNonEquipmentItems() { return items; }

    public int getSelectedSlot() { return selected; }

    public void setSelectedItem(ItemStack stack) { items.set(selected, stack); }

    /** Nothing to sync to in the stand-in. */
    public void setChanged() {}
}
