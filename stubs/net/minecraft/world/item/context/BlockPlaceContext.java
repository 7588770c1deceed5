// Stand-in for Minecraft's BlockPlaceContext: a clicked block that can be replaced takes the new block, otherwise the one above it does.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;

public class BlockPlaceContext extends UseOnContext {
    private final BlockPos target;

    public BlockPlaceContext(UseOnContext context) {
        super(context.getPlayer(), context.getHand(), context.getClickedPos());
        BlockPos clicked = context.getClickedPos();
        target = context.getLevel().getBlockState(clicked).canBeReplaced() ? clicked : clicked.above();
    }

    @Override
    public BlockPos getClickedPos() { return target; }

    public boolean canPlace() { return getLevel().getBlockState(target).canBeReplaced(); }
}
