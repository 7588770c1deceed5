// Stand-in for Minecraft's DimensionDataStorage: loads saved data from data/<name>.dat once, and
// as in the game a file that fails to read is logged and the factory's constructor is asked instead.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.saveddata.SavedData;

import org.slf4j.LoggerFactory;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Path folder;
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(Path folder, HolderLookup.Provider registries) {
        this.folder = folder;
        this.registries = registries;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = (T) cache.get(name);
        if (data == null) {
            Path file = folder.resolve(name + ".dat");
            if (Files.exists(file)) {
                try {
                    // Parses the stored data compound as is; the game first upgrades it from its
                    // saved DataVersion, a step this stub leaves out.
                    data = factory.deserializer().apply(NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()).getCompound("data"), registries);
                } catch (IOException | RuntimeException e) {
                    LoggerFactory.getLogger(DimensionDataStorage.class).error("Error loading saved data: {}", name, e);
                }
            }
            if (data == null) data = factory.constructor().get();
            cache.put(name, data);
        }
        return data;
    }

    public void save() {
        cache.forEach((name, data) -> {
            if (!data.isDirty()) return;
            CompoundTag holder = new CompoundTag();
            holder.put("data", data.save(new CompoundTag(), registries));
            NbtUtils.addCurrentDataVersion(holder);
            try {
                Files.createDirectories(folder);
                NbtIo.writeCompressed(holder, folder.resolve(name + ".dat"));
                data.setDirty(false);
            } catch (IOException e) {
                LoggerFactory.getLogger(DimensionDataStorage.class).error("Could not save data {}", name, e);
            }
        });
    }
}
