// Stand-in for Minecraft's primitive NBT tags (byte, int, long, double, string, byte and int arrays).
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

public final class ValueTag implements Tag {
    private final byte type;
    private final Object value;

    ValueTag(int type, Object value) {
        this.type = (byte) type;
        this.value = value;
    }

    Object value() { return value; }

    public byte getId() { return type; }

    public Tag copy() {
        return switch (value) {
            case byte[] bytes -> new ValueTag(type, bytes.clone());
            case int[] ints -> new ValueTag(type, ints.clone());
            default -> this;
        };
    }

    public void write(DataOutput out) throws IOException {
        switch (type) {
            case TAG_BYTE -> out.writeByte((Byte) value);
            case TAG_INT -> out.writeInt((Integer) value);
            case TAG_LONG -> out.writeLong((Long) value);
            case TAG_DOUBLE -> out.writeDouble((Double) value);
            case TAG_STRING -> out.writeUTF((String) value);
            case TAG_BYTE_ARRAY -> { byte[] bytes = (byte[]) value; out.writeInt(bytes.length); out.write(bytes); }
            default -> { int[] ints = (int[]) value; out.writeInt(ints.length); for (int i : ints) out.writeInt(i); }
        }
    }

    static ValueTag read(byte type, DataInput in, NbtAccounter accounter) throws IOException {
        return switch (type) {
            case TAG_BYTE -> new ValueTag(type, in.readByte());
            case TAG_INT -> new ValueTag(type, in.readInt());
            case TAG_LONG -> new ValueTag(type, in.readLong());
            case TAG_DOUBLE -> new ValueTag(type, in.readDouble());
            // Strings cost only the fixed 8 bytes charged per tag, while the real reader also
            // charges per character.
            case TAG_STRING -> new ValueTag(type, in.readUTF());
            case TAG_BYTE_ARRAY -> { byte[] bytes = new byte[in.readInt()]; accounter.accountBytes(bytes.length); in.readFully(bytes); yield new ValueTag(type, bytes); }
            case TAG_INT_ARRAY -> { int[] ints = new int[in.readInt()]; accounter.accountBytes(4L * ints.length); for (int i = 0; i < ints.length; i++) ints[i] = in.readInt(); yield new ValueTag(type, ints); }
            default -> throw new IOException("Unknown tag type " + type);
        };
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ValueTag other && other.type == type && Objects.deepEquals(value, other.value);
    }

    @Override
    public int hashCode() {
        return value instanceof byte[] b ? Arrays.hashCode(b) : value instanceof int[] i ? Arrays.hashCode(i) : Objects.hashCode(value);
    }

    @Override
    public String toString() {
        // Prints bare values, without the suffixes and quotes of the real text form, such as 1b or
        // 5L.
        return value instanceof int[] i ? Arrays.toString(i) : value instanceof byte[] b ? "[" + b.length + " bytes]" : String.valueOf(value);
    }
}
