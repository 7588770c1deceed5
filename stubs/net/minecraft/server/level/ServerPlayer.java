// Stand-in for Minecraft's ServerPlayer: a connected player on the server.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() { return server; }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        // The actionBar flag is ignored and every message goes to chat; Minecraft shows it above
        // the hotbar when true.
        if (connection != null) connection.chat(message);
    }

    @Override
    public boolean hasPermissions(int level) { return server.getProfilePermissions(getGameProfile()) >= level; }
}
