// Stand-in for the realmnotifications mod (not available here): shows a notification to the player.
package pt.realmnotifications.api;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class NotificationsApi {
    public static final int VERSION = 1;

    private NotificationsApi() {}

    public static Boolean send(ServerPlayer player, String kind, Component title, Component body) {
        if (player.connection == null || !player.connection.isAcceptingMessages()) return Boolean.FALSE;
        Minecraft.console.accept(player.getGameProfile().getName() + " | notification (" + kind + ") " + title.getString() + " — " + body.getString());
        return Boolean.TRUE;
    }
}
