// Stand-in for Minecraft's Block: its state definition and default state.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public class Block extends BlockBehaviour implements ItemLike {
    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultState;

    public Block(Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        stateDefinition = builder.create();
        defaultState = stateDefinition.any();
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {}

    protected final void registerDefaultState(BlockState state) { defaultState = state; }

    public final BlockState defaultBlockState() { return defaultState; }

    /**
     * A block with no registered BlockItem gives null in this stub, while Minecraft gives the air
     * item.
     */
    public Item asItem() {
        return Registry.of(Registries.ITEM).entries().values().stream().filter(i -> i instanceof BlockItem b && b.getBlock() == this).findFirst().orElse(null);
    }

    @Override
    public String toString() { return "Block{" + Registry.of(Registries.BLOCK).getKey(this) + "}"; }
}
