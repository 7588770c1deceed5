// Stand-in for Minecraft's LevelResource: named places inside the world folder.
package net.minecraft.world.level.storage;

public record LevelResource(String id) {
    public static final LevelResource ROOT = new LevelResource(".");
    public static final LevelResource LEVEL_DATA_FILE = new LevelResource("level.dat");
    public static final LevelResource PLAYER_DATA_DIR = new LevelResource("playerdata");
}
