// Stand-in for Minecraft's ItemStack: an item, a count and data components, saved as NBT through the item registry.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0);
    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public ItemStack(Item item) { this(item, 1); }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean isEmpty() { return item == null || count <= 0; }

    /**
     * Gives null for an empty stack, where Minecraft returns air.
     */
    public Item getItem() { return isEmpty() ? null : item; }

    public int getCount() { return isEmpty() ? 0 : count; }

    public void setCount(int count) { this.count = count; }

    public void grow(int amount) { count += amount; }

    public void shrink(int amount) { count -= amount; }

    public int getMaxStackSize() { return isEmpty() ? 64 : item.getMaxStackSize(); }

    public boolean is(Item other) { return !isEmpty() && item == other; }

    public <T> T set(DataComponentType<T> type, T value) {
        @SuppressWarnings("unchecked") T old = (T) components.put(type, value);
        return old;
    }

    @SuppressWarnings("unchecked")
    public <T> T getOrDefault(DataComponentType<T> type, T fallback) { return (T) components.getOrDefault(type, fallback); }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        copy.components.putAll(components);
        return copy;
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) { return a.item == b.item && a.components.equals(b.components); }

    /**
     * Ignores any custom name; Minecraft shows that name in place of the translated one.
     */
    public Component getHoverName() { return Component.translatable(item.getDescriptionId()); }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        CompoundTag tag = new CompoundTag();
        tag.putString("id", Registry.of(Registries.ITEM).getKey(item).toString());
        tag.putInt("count", count);
        if (!components.isEmpty()) {
            CompoundTag saved = new CompoundTag();
            components.forEach((type, value) -> saved.put(type.id(), (Tag) ((DataComponentType) type).save().apply(value)));
            tag.put("components", saved);
        }
        return tag;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        if (!(tag instanceof CompoundTag compound) || !compound.contains("id", Tag.TAG_STRING)) return Optional.empty();
        Item item = Registry.of(Registries.ITEM).get(ResourceLocation.parse(compound.getString("id")));
        // A missing count gives no stack here, while Minecraft's codec defaults it to 1.
        if (item == null || compound.getInt("count") <= 0) return Optional.empty();
        ItemStack stack = new ItemStack(item, compound.getInt("count"));
        CompoundTag saved = compound.getCompound("components");
        for (DataComponentType type : DataComponents.ALL) if (saved.contains(type.id())) stack.components.put(type, type.load().apply(saved.get(type.id())));
        return Optional.of(stack);
    }

    @Override
    public String toString() { return isEmpty() ? "empty" : count + " " + Registry.of(Registries.ITEM).getKey(item) + (components.isEmpty() ? "" : " " + components.values()); }
}
