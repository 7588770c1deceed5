/*
 * Lets other mods spend a married couple's shared balance in two steps: register a consumer once,
 * reserve an amount against a receipt id, then commit or refund that receipt. Every call passes
 * the registered Consumer object, and each change is written back through MarriageData.persist.
 */
package pt.prilavo.api;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import pt.prilavo.data.MarriageData;
import pt.prilavo.domain.MarriageLedger;

public final class MarriagePayments {
    public static final int VERSION = 1;
    public record Consumer(String id) {
    }

    private static final Map<String, Consumer> CONSUMERS = new HashMap<>();

    private MarriagePayments() {
    }

    public static synchronized Consumer register(String id) {
        // Ids are 1 to 64 lowercase letters, digits, underscores, dots or hyphens, and each id may
        // be registered once.
        MarriageLedger.require(id != null && id.matches("[a-z0-9_.-]{1,64}") && !CONSUMERS.containsKey(id), "consumer");
        Consumer consumer = new Consumer(id);
        CONSUMERS.put(id, consumer);
        return consumer;
    }

    private static void allowed(Consumer consumer) {
        // Compares by identity: a new Consumer built with a registered id equals it as a record
        // yet is still refused, so only the object returned by register is accepted.
        MarriageLedger.require(consumer != null && CONSUMERS.get(consumer.id()) == consumer, "consumer");
    }

    public static long balance(ServerPlayer player) {
        MarriageData data = MarriageData.get(player.getServer());
        data.available();
        MarriageLedger.Union union = data.ledger.current(player.getUUID());
        // Zero covers unmarried players, unions not yet in the MARRIED phase and the SEPARATE
        // money mode.
        return union != null && union.phase == MarriageLedger.Phase.MARRIED && union.mode != MarriageLedger.Mode.SEPARATE ? union.balance : 0L;
    }

    public static String reserve(Consumer consumer, ServerPlayer player, UUID receipt, UUID marriage, long cents) {
        allowed(consumer);
        MarriageData data = MarriageData.get(player.getServer());
        data.available();
        MarriageLedger.require(cents > 0, "amount");
        MarriageLedger.Operation operation = data.ledger.reservePayment(receipt, player.getUUID(), marriage, consumer.id(), cents, System.currentTimeMillis());
        data.persist(player.getServer());
        return operation.state.name();
    }

    public static void commit(Consumer consumer, MinecraftServer server, UUID receipt) {
        settle(consumer, server, receipt, true);
    }

    public static void refund(Consumer consumer, MinecraftServer server, UUID receipt) {
        settle(consumer, server, receipt, false);
    }

    private static void settle(Consumer consumer, MinecraftServer server, UUID id, boolean commit) {
        allowed(consumer);
        MarriageData data = MarriageData.get(server);
        data.available();
        // Commit and refund share this path and differ only in the flag passed to ledger.payment.
        data.ledger.payment(id, consumer.id(), commit, System.currentTimeMillis());
        data.persist(server);
    }
}
