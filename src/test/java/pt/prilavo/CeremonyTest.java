/*
 * Drives a wedding ceremony through its phases with the HostTest builders plan(), ceremony() and
 * wed(), and checks the phase in the ledger against the text printed to each player's hud, screen
 * and chat. It covers the rule that everyone must be at the altar to start, the timed objection
 * window, an objection with a reason, suspension and resuming, suspension by the watch on absence,
 * on a broken altar or on a restart, and a cancel that needs confirmation.
 */
package pt.prilavo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.junit.jupiter.api.Test;

import pt.prilavo.domain.MarriageLedger;
import pt.prilavo.domain.MarriageLedger.Phase;

class CeremonyTest extends HostTest {
    @Test
    void startReachesEveryGuest() {
        plan();
        // dave is moved to 30 64 0, away from the altar, so Start ceremony is refused and the
        // union stays ENGAGED.
        String out = run("join eve", "tp dave 30 64 0", "focus carol", "use carol 0 64 0", "click Ceremony", "click Start ceremony", "screen");
        assertTrue(out.contains("Everyone must be at the altar."), out);
        assertEquals(Phase.ENGAGED, union("alice").phase);
        // With dave back at 0.5 64 3.5 the start succeeds, and eve, who has no role in the plan,
        // still gets the opening sound and the scroll after ten ticks.
        out = run("tp dave 0.5 64 3.5", "click Start ceremony", "focus eve", "tick 10", "hud", "focus carol", "hud");
        assertEquals(Phase.OPENING, union("alice").phase);
        assertTrue(out.contains("eve | sound prilavo:opening") && out.contains("carol | hud:\n  texture prilavo:textures/gui/ceremony_scroll.png"), out);
        assertTrue(out.contains("eve | hud:\n  texture prilavo:textures/gui/ceremony_scroll.png\n  The ceremony begins\n  alice & bob"), out);
    }

    @Test
    void objectionWindowCountsDownAndClosesByItself() {
        plan();
        // The window is set to three seconds before the start, so the countdown is short.
        ledger().settings.objectionSeconds = 3;
        String out = run("focus carol", "use carol 0 64 0", "click Ceremony", "click Start ceremony", "click Next step", "tick 10", "click Next step", "tick 10", "hud");
        assertTrue(out.contains("Speak now or forever hold your peace\n  Press G to object\n  3"), out);
        out += run("wait 3.6");
        // Waiting 3.6 seconds gives three countdown sounds for carol, one for each second, and the
        // phase moves on to VOWS without any click.
        assertEquals(3, out.split("carol \\| sound prilavo:countdown").length - 1, out);
        assertEquals(Phase.VOWS, union("alice").phase);
    }

    @Test
    void guestObjectsWithTheKeyAndGivesAReason() {
        ceremony();
        // A partner pressing G leaves the phase at OBJECTIONS.
        run("focus alice", "key G", "tick 10");
        assertEquals(Phase.OBJECTIONS, union("alice").phase);
        // eve joins late, waits 20 ticks and presses G, which opens the Objection screen, then
        // sends her reason through field 1.
        String out = run("join eve", "focus eve", "tick 20", "key G", "tick 10", "screen", "type 1 He is already married", "click Send", "tick 10", "hud");
        assertTrue(out.contains("eve | screen: Objection"), out);
        MarriageLedger.Union u = union("alice");
        assertEquals(Phase.SUSPENDED, u.phase);
        assertEquals("He is already married", u.reason);
        assertTrue(out.contains("The ceremony was interrupted\n  Objection from eve"), out);
    }

    @Test
    void suspendedCeremonyResumesAtTheVows() {
        ceremony();
        // After the objection, carol's Resume alone leaves the union SUSPENDED and sets the
        // speaker to "couple"; only once both partners have clicked Continue does Resume return it
        // to VOWS.
        run("join eve", "focus eve", "tick 20", "key G", "tick 10", "close", "focus carol", "click Ceremony", "click Couple", "click Resume");
        assertEquals(Phase.SUSPENDED, union("alice").phase);
        assertEquals("couple", union("alice").speaker);
        run("focus alice", "click Ceremony", "click Continue", "focus bob", "click Ceremony", "click Continue", "focus carol", "click Resume");
        assertEquals(Phase.VOWS, union("alice").phase);
    }

    @Test
    void vowsSignatureAndSealMarry() {
        String out = wed();
        assertEquals(Phase.MARRIED, union("alice").phase);
        assertTrue(out.contains("alice | Marriage Registry: alice & bob are now married!") && out.contains("bob | Marriage Registry: alice & bob are now married!"), out);
        out = run("hud", "focus alice", "click Home", "screen");
        assertTrue(out.contains("Just married!\n  alice & bob\n  The marriage is official"), out);
        assertTrue(out.contains("Civil status  Married"), out);
    }

    @Test
    void watchSuspendsOnAbsenceAndBrokenAltar() {
        ceremony();
        // Moving the witness 40 blocks away makes the watch suspend the ceremony within ten ticks,
        // with error "absence".
        run("tp dave 40 64 0", "tick 10");
        assertEquals("absence", union("alice").error);
        assertEquals(Phase.SUSPENDED, union("alice").phase);
        assertTrue(run("focus carol", "click Refresh", "click ›", "screen").contains("Problem  A participant is absent"));
    }

    @Test
    void brokenAltarSuspends() {
        ceremony();
        // Breaking the side part at 1 64 0 leaves half a desk, and the watch records "altar".
        run("break carol 1 64 0", "tick 10");
        assertEquals("altar", union("alice").error);
    }

    @Test
    void restartSuspendsTheCeremony() {
        ceremony();
        // The restart suspends the running ceremony with error "restart", and it resumes in the
        // same order as after an objection: both partners Continue, then carol Resumes.
        run("restart");
        assertEquals(Phase.SUSPENDED, union("alice").phase);
        assertEquals("restart", union("alice").error);
        run("focus alice", "use alice 0 64 0", "click Ceremony", "click Continue", "focus bob", "use bob 0 64 0", "click Ceremony", "click Continue",
                "focus carol", "use carol 0 64 0", "click Ceremony", "click Resume");
        assertEquals(Phase.VOWS, union("alice").phase);
    }

    @Test
    void cancelNeedsConfirmation() {
        engage();
        // The first Cancel only shows a Confirmation screen; Confirm removes alice's current
        // union, and the last screen printout no longer offers Confirm.
        String out = run("use alice 0 64 0", "click Cancel", "screen", "click Confirm", "screen");
        assertTrue(out.contains("Confirmation"), out);
        assertNull(union("alice"));
        assertFalse(out.substring(out.lastIndexOf("screen:")).contains("Confirm]"), out);
    }
}
