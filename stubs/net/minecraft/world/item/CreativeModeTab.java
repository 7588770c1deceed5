// Stand-in for Minecraft's CreativeModeTab: a title and the items it lists (the icon is not drawn here).
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

public final class CreativeModeTab {
    private final Component title;
    private final DisplayItemsGenerator generator;

    private CreativeModeTab(Builder builder) {
        title = builder.title;
        generator = builder.generator;
    }

    public static Builder builder() { return new Builder(); }

    public Component getDisplayName() { return title; }

    public List<ItemStack> getDisplayItems() {
        List<ItemStack> items = new ArrayList<>();
        // Reruns the generator on each call; Minecraft returns the set buildContents filled.
        generator.accept(new ItemDisplayParameters(), item -> items.add(new ItemStack(item.asItem())));
        return items;
    }

    public record ItemDisplayParameters() {}

    public interface Output { void accept(ItemLike item); }

    public interface DisplayItemsGenerator { void accept(ItemDisplayParameters parameters, Output output); }

    public static final class Builder {
        private Component title = Component.empty();
        private DisplayItemsGenerator generator = (parameters, output) -> {};

        public Builder title(Component title) { this.title = title; return this; }

        /**
         * The icon is ignored; Minecraft keeps it to draw the tab.
         */
        public Builder icon(Supplier<ItemStack> icon) { return this; }

        public Builder displayItems(DisplayItemsGenerator generator) { this.generator = generator; return this; }

        public CreativeModeTab build() { return new CreativeModeTab(this); }
    }
}
