// Stand-in for Minecraft's ListTag: a list of tags of one type.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Accepts mixed element types; the real list throws on a tag unlike its element type.
 */
public class ListTag extends ArrayList<Tag> implements Tag {
    public byte getId() { return TAG_LIST; }

    byte elementType() { return isEmpty() ? 0 : get(0).getId(); }

    public CompoundTag getCompound(int index) { return get(index) instanceof CompoundTag c ? c : new CompoundTag(); }

    public ListTag copy() {
        ListTag copy = new ListTag();
        forEach(tag -> copy.add(tag.copy()));
        return copy;
    }

    public void write(DataOutput out) throws IOException {
        out.writeByte(elementType());
        out.writeInt(size());
        for (Tag tag : this) tag.write(out);
    }

    static ListTag read(DataInput in, NbtAccounter accounter) throws IOException {
        byte type = in.readByte();
        int size = in.readInt();
        ListTag list = new ListTag();
        for (int i = 0; i < size; i++) list.add(Tag.read(type, in, accounter));
        return list;
    }
}
