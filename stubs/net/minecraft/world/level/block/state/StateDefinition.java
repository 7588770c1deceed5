// Stand-in for Minecraft's StateDefinition: the properties a block's states carry.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public final class StateDefinition<O, S> {
    private final BlockState any;

    private StateDefinition(BlockState any) { this.any = any; }

    @SuppressWarnings("unchecked")
    public S any() { return (S) any; }

    public static final class Builder<O, S> {
        private final Block owner;
        private final Map<BooleanProperty, Boolean> values = new LinkedHashMap<>();

        public Builder(Block owner) { this.owner = owner; }

        public Builder<O, S> add(BooleanProperty... properties) {
            for (BooleanProperty property : properties) values.put(property, false);
            return this;
        }

        /**
         * Only one state is built, each property false; Minecraft builds one per combination of
         * values.
         */
        public StateDefinition<O, S> create() { return new StateDefinition<>(new BlockState(owner, values)); }
    }
}
