// Stand-in for Minecraft's WorldData: the level's name, written to level.dat.
package net.minecraft.world.level.storage;

public interface WorldData {
    String getLevelName();
}
