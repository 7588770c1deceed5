// Stand-in for Minecraft's DataComponentType: a component id with its NBT form.
package net.minecraft.core.component;

import java.util.function.Function;

import net.minecraft.nbt.Tag;

public record DataComponentType<T>(String id, Function<T, Tag> save, Function<Tag, T> load) {
}
