// Stand-in for Minecraft's BlockState: a block with its property values.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

public final class BlockState {
    private final Block block;
    private final Map<BooleanProperty, Boolean> values;

    BlockState(Block block, Map<BooleanProperty, Boolean> values) {
        this.block = block;
        this.values = values;
    }

    public Block getBlock() { return block; }

    public Map<BooleanProperty, Boolean> getValues() { return values; }

    public boolean is(Block other) { return block == other; }

    public boolean isAir() { return block == Blocks.AIR; }

    /**
     * Only air is replaceable here; in Minecraft the block decides, so water also counts.
     */
    public boolean canBeReplaced() { return isAir(); }

    public Boolean getValue(BooleanProperty property) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        return values.get(property);
    }

    public BlockState setValue(BooleanProperty property, Boolean value) {
        Map<BooleanProperty, Boolean> next = new LinkedHashMap<>(values);
        if (next.put(property, value) == null) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        // Builds a new state each call, where Minecraft returns a precomputed one, so compare with
        // equals.
        return new BlockState(block, next);
    }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) { return block.useWithoutItem(this, level, hit.getBlockPos(), player, hit); }

    @Override
    public boolean equals(Object o) { return o instanceof BlockState other && block == other.block && values.equals(other.values); }

    @Override
    public int hashCode() { return block.hashCode() * 31 + values.hashCode(); }

    @Override
    public String toString() { return block + (values.isEmpty() ? "" : values.toString()); }
}
