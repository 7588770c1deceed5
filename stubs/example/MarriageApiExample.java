// Example of another mod calling the marriage API (pt.prilavo.api), behind the console's `status`, `pay` and
// `settle`: a player's status as another sees it, and a payments consumer that reserves from a player's
// marriage under a fresh receipt, then commits or refunds it.
package example;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import com.google.gson.JsonParser;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import pt.prilavo.api.MarriageApi;
import pt.prilavo.api.MarriagePayments;

public final class MarriageApiExample {
    private static MarriagePayments.Consumer consumer;
    /** Reservation N is RESERVED[N - 1]: its receipt and the player it was taken from. */
    private static final List<Reservation> RESERVED = new ArrayList<>();

    private record Reservation(UUID receipt, UUID payer) {}

    private MarriageApiExample() {}

    public static String status(ServerPlayer owner, ServerPlayer viewer) {
        return MarriageApi.statusJson(owner.getServer(), owner.getUUID(), viewer.getUUID());
    }

    /** Reserves the amount in cents from the player's marriage; answers "payment N: STATE" and the balance after. */
    public static String pay(ServerPlayer player, long cents) {
        if (consumer == null) consumer = MarriagePayments.register("example-shop");
        var status = JsonParser.parseString(status(player, player)).getAsJsonObject();
        UUID marriage = status.has("marriage") ? UUID.fromString(status.get("marriage").getAsString()) : null, receipt = UUID.randomUUID();
        try {
            String state = MarriagePayments.reserve(consumer, player, receipt, marriage, cents);
            RESERVED.add(new Reservation(receipt, player.getUUID()));
            return "payment " + RESERVED.size() + ": " + state + ", balance " + balance(player);
        } catch (IllegalStateException refused) {
            return "payment refused: " + Component.translatable(refused.getMessage()).getString();
        }
    }

    /** Commits or refunds reservation N; answers the payer's balance after. */
    public static String settle(MinecraftServer server, int n, boolean commit) {
        if (n < 1 || n > RESERVED.size()) throw new IllegalArgumentException("no payment " + n);
        Reservation reservation = RESERVED.get(n - 1);
        try {
            if (commit) MarriagePayments.commit(consumer, server, reservation.receipt());
            else MarriagePayments.refund(consumer, server, reservation.receipt());
        } catch (IllegalStateException refused) {
            return "payment " + n + " refused: " + Component.translatable(refused.getMessage()).getString();
        }
        ServerPlayer payer = server.getPlayerList().getPlayer(reservation.payer());
        return "payment " + n + ": " + (commit ? "committed" : "refunded") + (payer == null ? "" : ", balance " + balance(payer));
    }

    private static String balance(ServerPlayer player) {
        long cents = MarriagePayments.balance(player);
        return String.format(Locale.ROOT, "%d,%02d €", cents / 100, cents % 100);
    }
}
