// Stand-in for NeoForge's PacketDistributor.
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    private PacketDistributor() {}

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... more) {
        player.connection.send(payload);
        for (CustomPacketPayload next : more) player.connection.send(next);
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... more) {
        Minecraft client = Minecraft.getInstance();
        // Handles the payload at once for the client's serverPlayer, while NeoForge sends it over
        // the connection.
        NetworkRegistry.handle(NetworkRegistry.transfer(payload), client.serverPlayer());
        for (CustomPacketPayload next : more) NetworkRegistry.handle(NetworkRegistry.transfer(next), client.serverPlayer());
    }
}
