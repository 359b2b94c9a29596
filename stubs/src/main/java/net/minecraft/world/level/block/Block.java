// Stand-in for Minecraft: not the real game.
package net.minecraft.world.level.block;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

public record Block(Identifier id) {
    public BlockState defaultBlockState() { return new BlockState(this); }
}
