// Stand-in for Minecraft's Item: properties and the use hooks the host calls.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

public class Item implements ItemLike {
    private final int maxStackSize;

    public Item(Properties properties) { maxStackSize = properties.maxStackSize; }

    public int getMaxStackSize() { return maxStackSize; }

    @Override
    public Item asItem() { return this; }

    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) { return InteractionResult.PASS; }

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) { return InteractionResultHolder.pass(player.getItemInHand(hand)); }

    public InteractionResult useOn(UseOnContext context) { return InteractionResult.PASS; }

    public String getDescriptionId() {
        var id = Registry.of(Registries.ITEM).getKey(this);
        // Unlike Minecraft, a '/' in the path is kept rather than turned into '.'.
        return "item." + id.getNamespace() + "." + id.getPath();
    }

    public static class Properties {
        int maxStackSize = 64;

        public Properties stacksTo(int size) {
            maxStackSize = size;
            return this;
        }
    }
}
