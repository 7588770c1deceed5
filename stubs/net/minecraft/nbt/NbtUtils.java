// Stand-in for Minecraft's NbtUtils: stamps the data version of 1.21.1.
package net.minecraft.nbt;

public final class NbtUtils {
    private NbtUtils() {}

    public static CompoundTag addCurrentDataVersion(CompoundTag tag) {
        tag.putInt("DataVersion", 3955);
        return tag;
    }
}
