package pt.prilavo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import host.Console;
import host.Host;


import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import pt.cronicasrp.ModAttachments;
import pt.crownledger.api.CrownMarriageApi;
import pt.prilavo.api.MarriagePayments;
import pt.prilavo.domain.MarriageLedger;

class MoneyTest extends HostTest {
    @BeforeEach
    void install() {
        Host.install(Console.MODS.toArray(String[]::new));
    }

    @AfterEach
    void uninstall() {
        Host.uninstall(Console.MODS.toArray(String[]::new));
    }

    private static long wallet(String name) { return Host.player(name).getData(ModAttachments.PROFILE.get()).balance(); }

    /** alice 500,00 and bob 300,00 marry in JOINT mode, share 60, with a 10,00 fee set by carol as governor. */
    private static String jointWedding() {
        String out = engage() + run("wallet alice 500,00", "wallet bob 300,00", "governor carol", "focus carol", "use carol 0 64 0", "click Admin", "type 8 10,00", "click Save");
        return out + terms("click 7", "click 8", "click 8", "click Separate", "type 11 60") + start() + vows();
    }

    @Test
    void jointWeddingFundsTheSharedBalanceAndPaysTheFee() {
        String out = jointWedding() + run("treasury", "focus alice", "use alice 0 64 0", "click Journal", "screen");
        assertTrue(out.contains("carol | notification (info) Marriage Registry — You are invited to the wedding of alice & bob"), out);
        assertTrue(out.contains("· 500,00 €") && out.contains("· 300,00 €"), out);
        MarriageLedger.Union u = union("alice");
        assertEquals(MarriageLedger.Phase.MARRIED, u.phase);
        assertEquals(MarriageLedger.Mode.JOINT, u.mode);
        // 500,00 + 300,00 − 10,00 fee = 790,00 €, which is 79 000 cents in the shared balance.
        assertEquals(79_000L, u.balance);
        assertEquals(0L, wallet("alice") + wallet("bob"));
        assertTrue(out.contains("treasury | 10,00 € from 1 receipts"), out);
        assertEquals(Host.player("alice").getUUID(), u.a);
        // The fee's receipt key is derived from the union id plus ":wedding-fee".
        assertTrue(CrownMarriageApi.treasury(Host.server).receipts.containsKey(MarriageLedger.key(u.id + ":wedding-fee")));
        // After a restart, both the emptied wallet and the shared balance must come back from
        // storage.
        run("restart");
        assertEquals(0L, wallet("alice"));
        assertEquals(79_000L, union("alice").balance);
    }

    @Test
    void accountDivorceAndCredits() {
        jointWedding();
        String out = run("wallet bob 20,00", "focus bob", "use bob 0 64 0", "click Account", "type 7 10,00", "click Deposit",
                "focus alice", "use alice 0 64 0", "click Account", "type 7 5,00", "click Withdraw", "type 7 abc", "click Deposit", "screen");
        assertTrue(out.contains("Invalid amount."), out);
        // Bob deposits 10,00 (79 000 + 1 000) and alice withdraws 5,00, leaving 79 500 in the
        // union, 500 in alice's wallet and 1 000 of bob's 2 000; the deposit of "abc" changes
        // nothing.
        assertEquals(79_500L, union("alice").balance);
        assertEquals(500L, wallet("alice"));
        assertEquals(1_000L, wallet("bob"));
        // Consolidate is clicked on alice's screen and moves her 500 back: 79 500 + 500 = 80 000.
        run("click Consolidate");
        assertEquals(80_000L, union("alice").balance);
        assertEquals(0L, wallet("alice"));
        UUID id = union("alice").id;
        run("click Home", "click Divorce", "click Confirm");
        MarriageLedger.Citizen alice = ledger().citizen(Host.player("alice").getUUID()), bob = ledger().citizen(Host.player("bob").getUUID());
        assertEquals(MarriageLedger.Phase.DIVORCED, ledger().union(id).phase);
        // The 80 000 are split by the share of 60 typed at the terms: 60 % gives alice 48 000 and
        // bob the remaining 32 000.
        assertEquals(48_000L, alice.credit());
        assertEquals(32_000L, bob.credit());
        run("click Account", "type 7 480,00", "click Claim credits");
        assertEquals(48_000L, wallet("alice"));
        assertEquals(0L, alice.credit());
    }

    @Test
    void weddingFeeIsSetByTheGovernorWithinTheCap() {
        String out = run("join alice", "join carol", "op alice", "cmd alice marriage altar", "use alice 0 64 0", "governor carol", "focus carol", "use carol 0 64 0", "click Admin",
                "type 8 600,00", "click Save", "screen");
        // 600,00 is over the governor's cap and is refused; 12,34 is then stored as 1 234 cents.
        assertTrue(out.contains("Invalid fee."), out);
        run("type 8 12,34", "click Save");
        assertEquals(1_234L, ledger().settings.fee);
        Host.uninstall("kingdomtreasury");
        out = run("type 8 5,00", "click Save", "screen");
        assertTrue(out.contains("Invalid fee."), out);
        assertEquals(1_234L, ledger().settings.fee);
    }

    @Test
    void paymentsReserveCommitAndRefund() {
        jointWedding();
        // The union starts at 790,00. Alice's 12,34 reservation leaves 777,66, a second commit
        // answers committed again and a refund after commit is refused. Bob's 5,00 is held and
        // then refunded, a zero amount is refused, and carol has no marriage.
        String out = run("pay alice 12,34", "settle 1 commit", "settle 1 commit", "settle 1 refund", "pay bob 5,00", "settle 2 refund", "pay alice 0", "pay carol 1,00");
        assertTrue(out.contains("alice | payment 1: HELD, balance 777,66 €\n> settle 1 commit\npayment 1: committed, balance 777,66 €\n> settle 1 commit\npayment 1: committed"), out);
        assertTrue(out.contains("payment 1 refused: Invalid transaction."), out);
        assertTrue(out.contains("bob | payment 2: HELD, balance 772,66 €") && out.contains("payment 2: refunded, balance 777,66 €"), out);
        assertTrue(out.contains("alice | payment refused: Invalid amount.") && out.contains("carol | payment refused: No marriage selected."), out);
        // A fresh id is used because register refuses an id already taken, as the last assertion
        // shows.
        MarriagePayments.Consumer shop = MarriagePayments.register("shop-" + System.nanoTime());
        UUID receipt = UUID.randomUUID();
        MarriagePayments.reserve(shop, Host.player("alice"), receipt, union("alice").id, 100);
        // A Consumer built directly with the same id, rather than the one register returned, may
        // not commit the reservation.
        assertThrows(IllegalStateException.class, () -> MarriagePayments.commit(new MarriagePayments.Consumer(shop.id()), Host.server, receipt));
        assertThrows(IllegalStateException.class, () -> MarriagePayments.register(shop.id()));
    }
}
