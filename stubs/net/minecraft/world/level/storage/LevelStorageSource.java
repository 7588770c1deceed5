// Stand-in for Minecraft's LevelStorageSource: access to one world folder and its level.dat.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;

public class LevelStorageSource {
    public static final class LevelStorageAccess {
        private final Path folder;

        public LevelStorageAccess(Path folder) { this.folder = folder; }

        public Path getLevelPath(LevelResource resource) { return folder.resolve(resource.id()).normalize(); }

        /** Writes level.dat: the level's data, with the single-player host's own data under Data.Player when given. */
        public void saveDataTag(RegistryAccess registries, WorldData data, CompoundTag hostPlayer) {
            // Writes only LevelName, the host player and the data version, while Minecraft stores
            // the whole world data.
            CompoundTag level = new CompoundTag();
            level.putString("LevelName", data.getLevelName());
            if (hostPlayer != null) level.put("Player", hostPlayer);
            NbtUtils.addCurrentDataVersion(level);
            CompoundTag root = new CompoundTag();
            root.put("Data", level);
            try {
                Files.createDirectories(folder);
                Path temporary = Files.createTempFile(folder, "level", ".dat");
                NbtIo.writeCompressed(root, temporary);
                // Replaces level.dat without the level.dat_old backup Minecraft keeps.
                Files.move(temporary, getLevelPath(LevelResource.LEVEL_DATA_FILE), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
