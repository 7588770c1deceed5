/*
 * Sends a player a translatable marriage message, preferring the notifications mod's API when that
 * mod is loaded and reports VERSION 1, and otherwise falling back to a chat line.
 */
package pt.prilavo.compat;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;

public final class NotificationsBridge {
    private NotificationsBridge() {}

    public static void send(ServerPlayer player, String message, String titleName) {
        Component title = Component.translatable("marriage.title");
        // `titleName` fills the message's argument as literal text.
        Component body = Component.translatable(message, Component.literal(titleName));
        if (ModList.get().isLoaded("realmnotifications")) {
            try {
                Class<?> api = Class.forName("pt.realmnotifications.api.NotificationsApi");
                // Only a Boolean.TRUE result counts as delivered; false, null or any exception
                // falls through to chat.
                if (api.getField("VERSION").getInt(null) == 1
                        && Boolean.TRUE.equals(api.getMethod("send", ServerPlayer.class, String.class, Component.class, Component.class).invoke(null, player, "info", title, body))) return;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {}
        }
        // Works on a copy so the shared title component is not mutated by append.
        player.displayClientMessage(title.copy().append(Component.literal(": ")).append(body), false);
    }
}
