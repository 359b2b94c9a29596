// Stand-in for Minecraft: not the real game.
package net.minecraft.tags;

import java.util.function.Predicate;
import net.minecraft.world.level.block.Block;

/** A tag here is a test on the block id. */
public final class BlockTags {
    private BlockTags() {}

    public static final Predicate<Block> LOGS = b -> b.id().getPath().endsWith("_log");
    public static final Predicate<Block> LEAVES = b -> b.id().getPath().endsWith("_leaves");
}
