// Stand-in for Minecraft's PlayerList: the connected players, their player files and operators.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    public List<ServerPlayer> getPlayers() { return players; }

    public ServerPlayer getPlayer(UUID id) { return players.stream().filter(p -> p.getUUID().equals(id)).findFirst().orElse(null); }

    private Path file(UUID id) { return server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(id + ".dat"); }

    /** Adds the player with the data of its player file (or, for the single-player owner, level.dat's Data.Player). */
    public ServerPlayer placeNewPlayer(GameProfile profile) {
        ServerPlayer player = new ServerPlayer(server, server.overworld(), profile);
        // A fixed start, where Minecraft uses the level's spawn point; loaded data then replaces
        // it.
        player.setPos(0.5, 64, 3.5);
        try {
            Path host = server.getWorldPath(LevelResource.LEVEL_DATA_FILE);
            if (server.isSingleplayerOwner(profile) && Files.exists(host)) {
                CompoundTag data = NbtIo.readCompressed(host, NbtAccounter.unlimitedHeap()).getCompound("Data");
                if (data.contains("Player")) player.load(data.getCompound("Player"));
            } else if (Files.exists(file(profile.getId()))) {
                player.load(NbtIo.readCompressed(file(profile.getId()), NbtAccounter.unlimitedHeap()));
            }
        } catch (IOException e) {
            // An unreadable file throws here; Minecraft logs it and keeps the fresh player.
            throw new UncheckedIOException(e);
        }
        players.add(player);
        return player;
    }

    public void remove(ServerPlayer player) {
        save(player);
        if (server.isSingleplayerOwner(player.getGameProfile())) server.saveLevelData(player);
        players.remove(player);
        player.discard();
    }

    private void save(ServerPlayer player) {
        try {
            Path file = file(player.getUUID());
            Files.createDirectories(file.getParent());
            Path temporary = Files.createTempFile(file.getParent(), player.getUUID() + "-", ".dat");
            NbtIo.writeCompressed(player.saveWithoutId(new CompoundTag()), temporary);
            Files.move(temporary, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // A failed write throws here; Minecraft only logs a warning.
            throw new UncheckedIOException(e);
        }
    }

    /** A respawned player takes the old entity's place. */
    public void replace(ServerPlayer old, ServerPlayer fresh) {
        players.set(players.indexOf(old), fresh);
        old.discard();
    }

    public void saveAll() { players.forEach(this::save); }
}
