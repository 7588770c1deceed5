// Stand-in for Minecraft's Vec3: a point in the world.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

public record Vec3(double x, double y, double z) {
    public static Vec3 atCenterOf(BlockPos pos) { return new Vec3(pos.getX() + .5, pos.getY() + .5, pos.getZ() + .5); }

    public double distanceToSqr(Vec3 other) {
        double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }
}
