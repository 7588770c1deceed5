// Stand-in for Minecraft's play connection: carries payloads and chat from the server to the player's client.
package net.minecraft.server.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class ServerGamePacketListenerImpl {
    public final Minecraft client;
    private boolean accepting = true;

    public ServerGamePacketListenerImpl(Minecraft client) { this.client = client; }

    public boolean isAcceptingMessages() { return accepting; }

    /**
     * Unlike Minecraft, this takes no reason and only clears the flag; the client is not told.
     */
    public void disconnect() { accepting = false; }

    public boolean hasChannel(ResourceLocation id) { return NetworkRegistry.hasChannel(id, false); }

    public void send(CustomPacketPayload payload) { client.deliver(NetworkRegistry.transfer(payload)); }

    public void chat(Component message) { client.chat(message.getString()); }
}
