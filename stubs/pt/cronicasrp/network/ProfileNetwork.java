// Stand-in for the cronicasrp mod (not available here): sends the player's profile to its client, which shows the balance.
package pt.cronicasrp.network;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;

import pt.cronicasrp.ModAttachments;

public final class ProfileNetwork {
    private ProfileNetwork() {}

    public static void send(ServerPlayer player, int type, String payload) {
        if (!ModList.get().isLoaded("cronicasrp")) throw new IllegalStateException("cronicasrp is not installed");
        if (type != ProfilePackets.SYNC) throw new IllegalArgumentException("Unknown profile packet " + type);
        long balance = player.getData(ModAttachments.PROFILE.get()).balance();
        Minecraft.console.accept(player.getGameProfile().getName() + " | wallet " + String.format(Locale.ROOT, "%d,%02d €", balance / 100, balance % 100));
    }
}
