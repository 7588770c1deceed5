// Stand-in for Minecraft's BlockItem: places its block where a use on a block points.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
    }

    public Block getBlock() { return block; }

    @Override
    public InteractionResult useOn(UseOnContext context) { return place(new BlockPlaceContext(context)); }

    public InteractionResult place(BlockPlaceContext context) {
        if (!context.canPlace()) return InteractionResult.FAIL;
        // Always the default state, where Minecraft asks the block for its placement state.
        context.getLevel().setBlock(context.getClickedPos(), block.defaultBlockState(), 3);
        // Shrinks even in creative, unlike Minecraft.
        context.getItemInHand().shrink(1);
        return InteractionResult.sidedSuccess(context.getLevel().isClientSide);
    }

    @Override
    public String getDescriptionId() {
        var id = Registry.of(Registries.BLOCK).getKey(block);
        return "block." + id.getNamespace() + "." + id.getPath();
    }
}
