// Stand-in for Minecraft's BlockPos: a block position.
package net.minecraft.core;

/**
 * A record in this stub, whereas the game's BlockPos is a Vec3i subclass.
 */
public record BlockPos(int x, int y, int z) {
    public int getX() { return x; }

    public int getY() { return y; }

    public int getZ() { return z; }

    public BlockPos above() { return new BlockPos(x, y + 1, z); }

    public BlockPos east() { return new BlockPos(x + 1, y, z); }

    public BlockPos west() { return new BlockPos(x - 1, y, z); }
}
