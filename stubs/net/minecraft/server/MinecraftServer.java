// Stand-in for Minecraft's MinecraftServer: one world folder with the overworld, its players, commands and ticks,
// all on the thread that created it.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.WorldData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final LevelStorageSource.LevelStorageAccess storageSource;
    private final Thread serverThread = Thread.currentThread();
    private final ServerLevel overworld;
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final WorldData worldData;
    private UUID singleplayerOwner;
    /** Operators' ids (permission level 4); the console host keeps them across restarts. */
    public final Set<UUID> ops = new HashSet<>();
    public Consumer<String> console = System.out::println;
    private int tickCount;

    public MinecraftServer(Path folder, UUID singleplayerOwner) {
        storageSource = new LevelStorageSource.LevelStorageAccess(folder);
        this.singleplayerOwner = singleplayerOwner;
        String name = folder.getFileName().toString();
        worldData = () -> name;
        overworld = new ServerLevel(this, Level.OVERWORLD, new DimensionDataStorage(getWorldPath(LevelResource.ROOT).resolve("data"), registryAccess()), getWorldPath(LevelResource.ROOT));
    }

    /** Registers the commands and tells the mods the server has started. */
    public void start() {
        // Posts no about-to-start or starting event, which the real server sends before
        // ServerStartedEvent.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    public void tickServer() {
        tickCount++;
        // Only the Post event; the real server also posts ServerTickEvent.Pre and ticks its
        // levels.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    /** Saves players, blocks and world data, then tells the mods the server has stopped. */
    public void stopServer() {
        playerList.saveAll();
        overworld.save();
        overworld.getDataStorage().save();
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
    }

    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    public ServerLevel overworld() { return overworld; }

    /**
     * Only the overworld exists; the real nether and end keys give null here.
     */
    public ServerLevel getLevel(ResourceKey<Level> key) { return overworld.dimension().equals(key) ? overworld : null; }

    public Path getWorldPath(LevelResource resource) { return storageSource.getLevelPath(resource); }

    /**
     * An empty access, while the real server returns its loaded registries.
     */
    public RegistryAccess registryAccess() { return RegistryAccess.EMPTY; }

    public PlayerList getPlayerList() { return playerList; }

    public Commands getCommands() { return commands; }

    public int getTickCount() { return tickCount; }

    public WorldData getWorldData() { return worldData; }

    public boolean isSingleplayerOwner(GameProfile profile) { return profile.getId().equals(singleplayerOwner); }

    public void setSingleplayerOwner(UUID owner) { singleplayerOwner = owner; }

    /** Writes level.dat with the single-player owner's own data under Data.Player. */
    public void saveLevelData(ServerPlayer owner) { storageSource.saveDataTag(registryAccess(), worldData, owner.saveWithoutId(new CompoundTag())); }

    /**
     * Every op gets level 4 and others 0; the real server reads each op's own level from its op
     * list.
     */
    public int getProfilePermissions(GameProfile profile) { return ops.contains(profile.getId()) ? 4 : 0; }

    public void sendSystemMessage(Component message) { console.accept(message.getString()); }
}
