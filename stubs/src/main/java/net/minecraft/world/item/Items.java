// Stand-in for Minecraft: not the real game.
package net.minecraft.world.item;

import net.minecraft.resources.Identifier;

public final class Items {
    private Items() {}

    public static final Item AIR = new Item(Identifier.withDefaultNamespace("air"), 0);
    public static final Item BOW = new Item(Identifier.withDefaultNamespace("bow"), 384);
    public static final Item WATER_BUCKET = new Item(Identifier.withDefaultNamespace("water_bucket"), 0);
}
