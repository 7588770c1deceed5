// Stand-in for Minecraft's NbtAccounter: refuses a read past its byte quota.
package net.minecraft.nbt;

public final class NbtAccounter {
    private final long quota;
    private long used;

    private NbtAccounter(long quota) { this.quota = quota; }

    public static NbtAccounter create(long quota) { return new NbtAccounter(quota); }

    public static NbtAccounter unlimitedHeap() { return new NbtAccounter(Long.MAX_VALUE); }

    public void accountBytes(long bytes) {
        used += bytes;
        if (used > quota) throw new IllegalStateException("Tried to read NBT tag that was too big");
    }
}
