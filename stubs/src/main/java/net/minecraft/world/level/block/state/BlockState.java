// Stand-in for Minecraft: not the real game.
package net.minecraft.world.level.block.state;

import java.util.function.Predicate;
import net.minecraft.world.level.block.Block;

public record BlockState(Block block) {
    public boolean is(Predicate<Block> tag) { return tag.test(block); }

    public boolean isAir() { return block.id().getPath().matches("(cave_|void_)?air"); }

    public boolean liquid() { return block.id().getPath().matches("water|lava"); }

    /**
     * Every non-air, non-liquid block counts here, unlike Minecraft.
     */
    public boolean blocksMotion() { return !isAir() && !liquid(); }
}
