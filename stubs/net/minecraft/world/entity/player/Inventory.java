// Stand-in for Minecraft's Inventory: 36 main slots (0-8 the hotbar) and the off hand.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    public final List<ItemStack> items = new ArrayList<>(Collections.nCopies(36, ItemStack.EMPTY));
    public ItemStack offhand = ItemStack.EMPTY;
    public int selected;

    public ItemStack getSelected() { return items.get(selected); }

    /** Merges into stacks of the same item first, then fills empty slots; true when all of it fitted. */
    public boolean add(ItemStack stack) {
        // Merges in slot order; Minecraft tries the selected slot and off hand first.
        for (int i = 0; i < 36 && !stack.isEmpty(); i++) {
            ItemStack slot = items.get(i);
            if (!slot.isEmpty() && ItemStack.isSameItemSameComponents(slot, stack)) {
                int moved = Math.min(stack.getCount(), slot.getMaxStackSize() - slot.getCount());
                slot.grow(moved);
                stack.shrink(moved);
            }
        }
        for (int i = 0; i < 36 && !stack.isEmpty(); i++) {
            if (items.get(i).isEmpty()) {
                int moved = Math.min(stack.getCount(), stack.getMaxStackSize());
                ItemStack placed = stack.copy();
                placed.setCount(moved);
                items.set(i, placed);
                stack.shrink(moved);
            }
        }
        return stack.isEmpty();
    }

    public void setChanged() {}

    public ListTag save(ListTag list) {
        // The off hand is not written; Minecraft saves it as slot 150.
        for (int i = 0; i < 36; i++) {
            if (items.get(i).isEmpty()) continue;
            CompoundTag tag = (CompoundTag) items.get(i).save(RegistryAccess.EMPTY);
            tag.putInt("Slot", i);
            list.add(tag);
        }
        return list;
    }

    public void load(ListTag list) {
        Collections.fill(items, ItemStack.EMPTY);
        for (Tag row : list) {
            CompoundTag tag = (CompoundTag) row;
            // A Slot outside 0-35 throws here; Minecraft skips it.
            ItemStack.parse(RegistryAccess.EMPTY, tag).ifPresent(stack -> items.set(tag.getInt("Slot"), stack));
        }
    }
}
