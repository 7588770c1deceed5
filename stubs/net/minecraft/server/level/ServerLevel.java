// Stand-in for Minecraft's ServerLevel: a server world with its saved-data storage; its placed blocks
// (position, block and state) are kept in the world folder as region/blocks.dat.
package net.minecraft.server.level;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.storage.DimensionDataStorage;

import org.slf4j.LoggerFactory;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final Path blockFile;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionDataStorage dataStorage, Path folder) {
        super(dimension, false);
        this.server = server;
        this.dataStorage = dataStorage;
        // Unlike Minecraft, which keeps blocks in per-chunk region files, this stub keeps every
        // placed block in one compressed NBT file and reads it once, here.
        blockFile = folder.resolve("region").resolve("blocks.dat");
        if (Files.exists(blockFile)) load();
    }

    @Override
    public MinecraftServer getServer() { return server; }

    public DimensionDataStorage getDataStorage() { return dataStorage; }

    private void load() {
        try {
            for (Tag entry : NbtIo.readCompressed(blockFile, NbtAccounter.unlimitedHeap()).getList("Blocks", Tag.TAG_COMPOUND)) {
                CompoundTag tag = (CompoundTag) entry;
                Block block = Registry.of(Registries.BLOCK).get(ResourceLocation.parse(tag.getString("Name")));
                if (block == null) continue;
                BlockState state = block.defaultBlockState();
                // Only boolean properties are stored and restored; Minecraft block states also
                // carry integer and enum properties.
                for (BooleanProperty property : state.getValues().keySet()) state = state.setValue(property, tag.getCompound("Properties").getBoolean(property.name()));
                blocks.put(new BlockPos(tag.getInt("X"), tag.getInt("Y"), tag.getInt("Z")), state);
            }
        } catch (IOException | RuntimeException e) {
            LoggerFactory.getLogger(ServerLevel.class).error("Could not read the blocks of {}", blockFile, e);
        }
    }

    /** Writes every placed block with its position, registry name and property values. */
    public void save() {
        ListTag list = new ListTag();
        blocks.forEach((pos, state) -> {
            CompoundTag tag = new CompoundTag(), properties = new CompoundTag();
            tag.putInt("X", pos.getX());
            tag.putInt("Y", pos.getY());
            tag.putInt("Z", pos.getZ());
            tag.putString("Name", Registry.of(Registries.BLOCK).getKey(state.getBlock()).toString());
            state.getValues().forEach((property, value) -> properties.putBoolean(property.name(), value));
            tag.put("Properties", properties);
            list.add(tag);
        });
        CompoundTag root = new CompoundTag();
        root.put("Blocks", list);
        try {
            Files.createDirectories(blockFile.getParent());
            NbtIo.writeCompressed(root, blockFile);
        } catch (IOException e) {
            LoggerFactory.getLogger(ServerLevel.class).error("Could not save the blocks of {}", blockFile, e);
        }
    }
}
