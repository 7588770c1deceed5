// Stand-in for Minecraft's DataComponents: the custom-data component the mod uses.
package net.minecraft.core.component;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.component.CustomData;

public final class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = new DataComponentType<>("minecraft:custom_data", CustomData::copyTag, tag -> CustomData.of((CompoundTag) tag));
    /**
     * Lists only custom data; the real class defines many.
     */
    public static final List<DataComponentType<?>> ALL = List.of(CUSTOM_DATA);

    private DataComponents() {}
}
