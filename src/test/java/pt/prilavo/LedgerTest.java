/*
 * Tests MarriageLedger directly with no server, passing times as plain numbers: cumulative
 * splitting of deposits, funds that settle after a cancel, payments that settle after a divorce,
 * validation of stored state, ceremony timeouts, and cancels while a union is committing. The
 * constructor registers a, b and priest as citizens named by the first eight characters of their
 * UUIDs. ready() and committing() walk a union through the ledger calls step by step, taking each
 * time from highWater.
 */
package pt.prilavo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import pt.prilavo.domain.MarriageLedger;
import pt.prilavo.domain.MarriageLedger.Phase;

/** The ledger's own rules, on its clock. */
class LedgerTest {
    private final MarriageLedger l = new MarriageLedger();
    private final UUID a = UUID.randomUUID(), b = UUID.randomUUID(), priest = UUID.randomUUID();

    LedgerTest() {
        for (UUID id : List.of(a, b, priest)) l.citizen(id, id.toString().substring(0, 8));
    }

    private void deposit(MarriageLedger.Union u, long amount) {
        // Records a DEPOSIT from a for the union and settles it at once.
        l.settled(l.op(UUID.randomUUID(), a, u, MarriageLedger.Kind.DEPOSIT, amount, 0, "", 0), 0);
    }

    @Test
    void splitsAreCumulativeSoRoundingNeverDrifts() {
        MarriageLedger.Union u = l.propose(a, b, 0);
        l.cancel(u, a, 0);
        deposit(u, 1);
        // The union is cancelled, so deposits are split between the partners from the running
        // total: after 1 unit a has 0 and b has 1, after 2 units each has 1, and after 25001 units
        // a has 12500 and b 12501, so a's part is rounded down and b gets the rest, and no unit is
        // lost.
        assertEquals(0L, l.citizen(a).credit());
        assertEquals(1L, l.citizen(b).credit());
        deposit(u, 1);
        assertEquals(1L, l.citizen(a).credit());
        deposit(u, 24_999);
        assertEquals(12_500L, l.citizen(a).credit());
        assertEquals(12_501L, l.citizen(b).credit());
        // A share changed after a split divides what follows at the new share.
        MarriageLedger.Union v = ready(l, a, b, priest, 0);
        deposit(v, 1);
        l.configure(v, a, priest, List.of(), MarriageLedger.Mode.JOINT, 10_000, 0, l.highWater);
        deposit(v, 1);
        // The first unit, split at share 5000, goes to b; the second, at 10000, goes to a; so each
        // ends with 1 under v's id.
        assertEquals(1L, l.citizen(a).credits.get(v.id));
        assertEquals(1L, l.citizen(b).credits.get(v.id));
    }

    @Test
    void fundsSettlingAfterCancellationGoBackToThePayer() {
        MarriageLedger.Union u = ready(l, a, b, priest, 0);
        long t = l.highWater;
        l.start(u, priest, "minecraft:overworld", 0, 64, 0, t);
        l.cancel(u, a, t);
        MarriageLedger.Operation fund = l.op(UUID.randomUUID(), a, u, MarriageLedger.Kind.FUND, 700, 0, "", t);
        l.settled(fund, t);
        // The 700 fund settled after the cancel goes back to a in full, and settling the same
        // operation again throws.
        assertEquals(700L, l.citizen(a).credits.get(u.id));
        assertThrows(IllegalStateException.class, () -> l.settled(fund, t));
    }

    @Test
    void paymentsSettleIntoCreditsAfterDivorce() {
        MarriageLedger.Union u = committing(l, a, b, priest, 0);
        l.finish(u, l.highWater);
        UUID receipt = UUID.randomUUID();
        l.reservePayment(receipt, a, u.id, "shop", 600, 0);
        // Both partners fund 1000 with a fee of 0, so the balance of 2000 drops to 1400 once 600
        // is reserved.
        assertEquals(1_400L, u.balance);
        l.divorce(u, b, 0);
        // The divorce splits the 1400, so a gets 700.
        assertEquals(700L, l.citizen(a).credit());
        l.payment(receipt, "shop", false, 0);
        // Settling the payment as not completed returns the 600, split 300 and 300, so each
        // partner has 1000.
        assertEquals(1_000L, l.citizen(a).credit());
        assertEquals(1_000L, l.citizen(b).credit());
        l.payment(receipt, "shop", false, 0);
        // Repeating the same result is accepted, but a different result, or a new reservation
        // under the same receipt, throws.
        assertThrows(IllegalStateException.class, () -> l.payment(receipt, "shop", true, 0));
        assertThrows(IllegalStateException.class, () -> l.reservePayment(receipt, a, u.id, "shop", 601, 0));
    }

    @Test
    void validateRefusesBrokenStoredState() {
        MarriageLedger.Union u = l.propose(a, b, 0);
        assertEquals(Phase.PROPOSED, l.copy().union(u.id).phase);
        u.balance = -1;
        // copy() checks its source: a negative balance fails, and so does a citizen whose current
        // points to a union he is not part of.
        assertThrows(IllegalStateException.class, l::copy);
        u.balance = 0;
        l.citizen(priest).current = u.id;
        assertThrows(IllegalStateException.class, l::copy);
        l.citizen(priest).current = null;
        l.citizen(a).credits.put(UUID.randomUUID(), 5L);
        // A credit for an unknown union makes fromJson fail with the storage error key, while the
        // live ledger keeps its citizens.
        IllegalStateException error = assertThrows(IllegalStateException.class, () -> MarriageLedger.fromJson(MarriageLedger.JSON.toJson(l)));
        assertEquals("marriage.error.storage", error.getMessage());
        assertTrue(l.citizens.containsKey(a));
    }

    @Test
    void ceremoniesTimeOutAndCancelsWhileCommittingSettle() {
        MarriageLedger.Union u = ready(l, a, b, priest, 0);
        l.start(u, priest, "minecraft:overworld", 0, 64, 0, 1_000);
        l.next(u, priest, 1_000);
        l.next(u, priest, 1_000);
        l.tick(1_000 + 10_000);
        // Ten seconds after the two next steps the ceremony is at VOWS, and 30 minutes after the
        // start at 1000 ms it is CANCELLED.
        assertEquals(Phase.VOWS, u.phase);
        l.tick(1_000 + 30 * 60_000);
        assertEquals(Phase.CANCELLED, u.phase);
        // Cancel before any fee attempt: each completed fund is refunded in full.
        MarriageLedger.Union v = committing(l, a, b, priest, 100);
        l.cancel(v, a, 0);
        assertTrue(v.cancelRequested);
        // A cancel while committing only sets cancelRequested; abortFinancial then cancels the
        // union and refunds a's 1000 in full.
        l.abortFinancial(v, 0);
        assertEquals(Phase.CANCELLED, v.phase);
        assertEquals(1_000L, l.citizen(a).credits.get(v.id));
        // Cancel after the fee was attempted: only the pooled balance is split.
        MarriageLedger.Union w = committing(l, a, b, priest, 100);
        l.cancel(w, b, 0);
        w.feeAttempted = true;
        assertThrows(IllegalStateException.class, () -> l.abortFinancial(w, 0));
        l.cancelCommitted(w, b, 0);
        assertEquals(Phase.CANCELLED, w.phase);
        // Once the fee was attempted, abortFinancial throws and cancelCommitted has to be used;
        // each partner paid a fee part of 50, so the pool is 2000 minus 100, split 950 and 950.
        assertEquals(950L + 950L, l.citizen(a).credits.get(w.id) + l.citizen(b).credits.get(w.id));
    }

    static MarriageLedger.Union ready(MarriageLedger l, UUID a, UUID b, UUID priest, long fee) {
        // Builds an accepted, configured union with priest, no witnesses, JOINT mode, share 5000
        // and the given fee, which both partners agree to and the priest accepts, all at
        // highWater.
        long t = l.highWater;
        MarriageLedger.Union u = l.propose(a, b, t);
        l.answer(u, b, true, t);
        l.configure(u, a, priest, List.of(), MarriageLedger.Mode.JOINT, 5_000, fee, t);
        l.agree(u, a, t);
        l.agree(u, b, t);
        l.invitation(u, priest, true, t);
        return u;
    }

    /** A union sealed and funded with 1000 from each partner, each paying half the fee. */
    static MarriageLedger.Union committing(MarriageLedger l, UUID a, UUID b, UUID priest, long fee) {
        MarriageLedger.Union u = ready(l, a, b, priest, fee);
        long t = l.highWater;
        l.start(u, priest, "minecraft:overworld", 0, 64, 0, t);
        l.next(u, priest, t);
        l.next(u, priest, t);
        // The tick 10 seconds later moves the ceremony past the objections to VOWS, as in the
        // timeout test, before each partner is asked and vows.
        l.tick(t + 10_000);
        l.ask(u, priest, t);
        l.vow(u, a, t);
        l.ask(u, priest, t);
        l.vow(u, b, t);
        l.seal(u, priest, t);
        for (UUID p : List.of(a, b)) l.settled(l.op(UUID.randomUUID(), p, u, MarriageLedger.Kind.FUND, 1_000, u.feePart(p), "", t), t);
        return u;
    }
}
