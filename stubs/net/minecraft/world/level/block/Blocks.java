// Stand-in for Minecraft's Blocks: the vanilla blocks the host world uses.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public final class Blocks {
    public static final Block AIR = new Block(BlockBehaviour.Properties.of());
    public static final Block STONE = new Block(BlockBehaviour.Properties.of().strength(1.5F));

    private Blocks() {}
}
