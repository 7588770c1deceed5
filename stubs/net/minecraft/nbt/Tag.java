// Stand-in for Minecraft's NBT tag (the game cannot be had here): typed values with deep equals and copy.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    int TAG_BYTE = 1, TAG_INT = 3, TAG_LONG = 4, TAG_DOUBLE = 6, TAG_BYTE_ARRAY = 7, TAG_STRING = 8, TAG_LIST = 9, TAG_COMPOUND = 10, TAG_INT_ARRAY = 11;

    byte getId();

    Tag copy();

    void write(DataOutput out) throws IOException;

    static Tag read(byte type, DataInput in, NbtAccounter accounter) throws IOException {
        accounter.accountBytes(8);
        return switch (type) {
            case TAG_COMPOUND -> CompoundTag.read(in, accounter);
            case TAG_LIST -> ListTag.read(in, accounter);
            default -> ValueTag.read(type, in, accounter);
        };
    }
}
