// Stand-in for Minecraft's CommandSourceStack: who runs a command (a player or the console) and at what permission.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;

    public CommandSourceStack(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    public boolean hasPermission(int level) { return player == null ? level <= 4 : player.hasPermissions(level); }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }

    public MinecraftServer getServer() { return server; }

    /**
     * Ignores the broadcast flag; the real stack also relays broadcast successes to other
     * operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcast) { send(message.get()); }

    public void sendFailure(Component message) { send(message); }

    private void send(Component message) {
        if (player != null) player.displayClientMessage(message, false);
        else server.sendSystemMessage(message);
    }
}
