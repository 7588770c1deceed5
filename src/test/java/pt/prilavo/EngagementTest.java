/*
 * Checks proposals and engagement: a ring proposal notifies the partner and opens both screens,
 * mistaken proposals are refused, answers and expiry move the phase, the altar's terms tab sets
 * the priest, witness, mode and share, and the agreement of both partners invites the priest and
 * witness. Most steps run as console actions, but answersAndExpiry also drives a fresh
 * MarriageLedger on its own millisecond clock.
 */
package pt.prilavo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import host.Host;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import pt.prilavo.block.BlockRegistry;
import pt.prilavo.domain.MarriageLedger;

class EngagementTest extends HostTest {
    @Test
    void proposalOpensBothScreensAndNotifies() {
        String out = run("join alice", "join bob", "give alice prilavo:engagement_ring", "use alice bob", "focus bob", "screen");
        assertTrue(out.contains("bob | Marriage Registry: alice has proposed to you!"), out);
        assertTrue(out.contains("[7 Accept]") && out.contains("[8 Decline]"), out);
        assertEquals(MarriageLedger.Phase.PROPOSED, union("alice").phase);
        // screen("alice") reads the data behind alice's open MarriageScreen, and its union id must
        // match the ledger's.
        assertEquals(union("alice").id.toString(), screen("alice").getAsJsonObject("union").get("id").getAsString());
    }

    @Test
    void proposalMistakesAreRefused() {
        run("join alice", "join bob", "join carol", "give alice prilavo:engagement_ring");
        assertTrue(run("use alice alice").contains("alice | You cannot propose to yourself."));
        // With bob moved to 6 64 3.5, the proposal fails with a message starting "Hold an
        // engagement ring in your main hand".
        assertTrue(run("tp bob 6 64 3.5", "use alice bob").contains("alice | Hold an engagement ring in your main hand"));
        var ring = new ItemStack(BlockRegistry.ENGAGEMENT_RING.get());
        // Using a ring from the off hand on carol creates no union.
        ring.getItem().interactLivingEntity(ring, Host.player("alice"), Host.player("carol"), InteractionHand.OFF_HAND);
        assertNull(union("alice"));
        run("tp bob 0.5 64 3.5", "use alice bob", "focus bob", "click Decline");
        // After bob declines, alice's next proposal, this time to carol, is refused with a wait
        // message, and carol has no union.
        assertTrue(run("use alice carol").contains("alice | Wait before proposing again."));
        assertNull(union("carol"));
    }

    @Test
    void answersAndExpiry() {
        engage();
        assertEquals(MarriageLedger.Phase.ENGAGED, union("alice").phase);
        run("focus carol", "give carol prilavo:engagement_ring", "use carol dave", "focus dave", "click Decline");
        assertNull(union("carol"));
        MarriageLedger ledger = new MarriageLedger();
        UUID a = UUID.randomUUID(), b = UUID.randomUUID();
        ledger.citizen(a, "a");
        ledger.citizen(b, "b");
        MarriageLedger.Union u = ledger.propose(a, b, 1_000L);
        // The proposal is made at 1000 ms; at 1000 + 900000 - 1 = 900999 ms it is still PROPOSED,
        // and at 901000 ms it is CANCELLED, so it lapses exactly fifteen minutes after it was
        // made.
        ledger.tick(1_000L + 15 * 60_000L - 1);
        assertEquals(MarriageLedger.Phase.PROPOSED, u.phase);
        ledger.tick(1_000L + 15 * 60_000L);
        assertEquals(MarriageLedger.Phase.CANCELLED, u.phase);
    }

    @Test
    void termsAtTheAltar() {
        engage();
        String out = run("use alice 0 64 0", "click Terms", "screen");
        assertTrue(out.contains("Priest  [8 None]") && out.contains("Witness  [9 None]"), out);
        // The picker clicks choose carol as priest and, after two clicks on 9, dave as the only
        // witness; the share field holding "abc" makes the save fail.
        out = run("click 8", "click 9", "click 9", "click Separate", "type 12 abc", "click Save", "screen");
        assertTrue(out.contains("Invalid terms."), out);
        out = run("type 12 60", "click Save", "screen");
        MarriageLedger.Union u = union("alice");
        assertEquals(Host.player("carol").getUUID(), u.priest);
        assertEquals(java.util.List.of(Host.player("dave").getUUID()), u.witnesses);
        // The 60 typed into field 12 is stored as 6000, a hundredfold.
        assertEquals(6000, u.shareA);
        assertEquals(MarriageLedger.Mode.SEPARATE, u.mode);
        assertTrue(out.contains("[11 Separate]"), out);
    }

    @Test
    void agreementInvitesThePriestAndWitnesses() {
        String out = plan();
        assertTrue(out.contains("carol | Marriage Registry: You are invited to the wedding of alice & bob"), out);
        assertTrue(out.contains("dave | Marriage Registry: You are invited"), out);
        MarriageLedger.Union u = union("alice");
        // plan() ends with dave focused, so the Decline clicked below is dave's and takes him out
        // of invited.
        assertEquals(2, u.plan.size());
        assertTrue(u.priestAccepted && u.invited.contains(Host.player("dave").getUUID()));
        run("click Decline");
        assertFalse(u.invited.contains(Host.player("dave").getUUID()));
    }
}
