// Stand-in for Minecraft's CompoundTag: named tags, UUIDs stored as int arrays, deep equals and copy.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public byte getId() { return TAG_COMPOUND; }

    public Set<String> getAllKeys() { return tags.keySet(); }

    public Tag get(String key) { return tags.get(key); }

    public Tag put(String key, Tag tag) { return tags.put(key, tag); }

    public void remove(String key) { tags.remove(key); }

    public boolean contains(String key) { return tags.containsKey(key); }

    /**
     * Needs the exact type; the real tag also takes 99 to match any numeric type.
     */
    public boolean contains(String key, int type) {
        Tag tag = tags.get(key);
        return tag != null && tag.getId() == type;
    }

    private Object value(String key, int type) {
        return tags.get(key) instanceof ValueTag v && v.getId() == type ? v.value() : null;
    }

    public void putInt(String key, int value) { put(key, new ValueTag(TAG_INT, value)); }
    public void putLong(String key, long value) { put(key, new ValueTag(TAG_LONG, value)); }
    public void putDouble(String key, double value) { put(key, new ValueTag(TAG_DOUBLE, value)); }
    public void putBoolean(String key, boolean value) { put(key, new ValueTag(TAG_BYTE, (byte) (value ? 1 : 0))); }
    public void putString(String key, String value) { put(key, new ValueTag(TAG_STRING, value)); }
    public void putByteArray(String key, byte[] value) { put(key, new ValueTag(TAG_BYTE_ARRAY, value)); }

    public void putUUID(String key, UUID id) {
        long most = id.getMostSignificantBits(), least = id.getLeastSignificantBits();
        put(key, new ValueTag(TAG_INT_ARRAY, new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least}));
    }

    /**
     * Reads only an exact tag type and gives the default otherwise, while the real getters convert
     * any numeric tag, so a long stored under the key reads as 0 here.
     */
    public int getInt(String key) { return value(key, TAG_INT) instanceof Integer i ? i : 0; }
    public long getLong(String key) { return value(key, TAG_LONG) instanceof Long l ? l : 0L; }
    public double getDouble(String key) { return value(key, TAG_DOUBLE) instanceof Double d ? d : 0D; }
    public boolean getBoolean(String key) { return value(key, TAG_BYTE) instanceof Byte b && b != 0; }
    public String getString(String key) { return value(key, TAG_STRING) instanceof String s ? s : ""; }
    public byte[] getByteArray(String key) { return value(key, TAG_BYTE_ARRAY) instanceof byte[] b ? b : new byte[0]; }

    public boolean hasUUID(String key) { return value(key, TAG_INT_ARRAY) instanceof int[] i && i.length == 4; }

    public UUID getUUID(String key) {
        if (!(value(key, TAG_INT_ARRAY) instanceof int[] i) || i.length != 4) throw new IllegalArgumentException("Expected UUID-Array to be of length 4");
        return new UUID((long) i[0] << 32 | i[1] & 0xFFFFFFFFL, (long) i[2] << 32 | i[3] & 0xFFFFFFFFL);
    }

    public CompoundTag getCompound(String key) { return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag(); }

    public ListTag getList(String key, int type) {
        return tags.get(key) instanceof ListTag l && (l.isEmpty() || l.elementType() == type) ? l : new ListTag();
    }

    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((k, v) -> copy.put(k, v.copy()));
        return copy;
    }

    public void write(DataOutput out) throws IOException {
        for (var e : tags.entrySet()) {
            out.writeByte(e.getValue().getId());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(0);
    }

    /**
     * No nesting depth limit here, unlike the real reader, which stops past 512 levels.
     */
    static CompoundTag read(DataInput in, NbtAccounter accounter) throws IOException {
        CompoundTag tag = new CompoundTag();
        for (byte type = in.readByte(); type != 0; type = in.readByte()) {
            String key = in.readUTF();
            tag.put(key, Tag.read(type, in, accounter));
        }
        return tag;
    }

    @Override
    public boolean equals(Object o) { return o instanceof CompoundTag other && tags.equals(other.tags); }

    @Override
    public int hashCode() { return tags.hashCode(); }

    /**
     * Java map text such as {a=1}, not the real SNBT form.
     */
    @Override
    public String toString() { return tags.toString(); }
}
