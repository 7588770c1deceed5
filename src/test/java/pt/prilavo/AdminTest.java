/*
 * Exercises the altar's admin panel through console actions: saving validated settings, replaying
 * a pending wallet journal, cancelling a union with a required reason, and deciding who sees the
 * Admin button. Each test except the permission one opens the panel with admin() and then reads
 * results from the ledger in MarriageData and from the screen text that run returns.
 */
package pt.prilavo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import host.Host;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import pt.prilavo.api.MarriagePermissions;
import pt.prilavo.block.BlockRegistry;
import pt.prilavo.data.MarriageData;
import pt.prilavo.domain.MarriageLedger;
import pt.prilavo.service.WalletJournal;

class AdminTest extends HostTest {
    /**
     * The first use places the altar item that the command handed out, and the second use hits the
     * placed block and opens the marriage screen, so both uses are needed before Admin can be
     * clicked.
     */
    private static String admin() {
        return run("join alice", "op alice", "cmd alice marriage altar", "use alice 0 64 0", "use alice 0 64 0", "click Admin");
    }

    @Test
    void settingsAreValidatedAndSaved() {
        admin();
        // A value of 2 in field 10 is refused with "Invalid settings.", and objectionSeconds keeps
        // its earlier 10, so a refused form changes nothing in the ledger.
        String out = run("type 10 2", "click 17", "screen");
        assertTrue(out.contains("Invalid settings."), out);
        assertEquals(10, ledger().settings.objectionSeconds);
        // This save is accepted, and the assertions below tie field 10 to objectionSeconds and
        // field 14 to witnessLimit.
        run("type 10 5", "type 14 1", "click 17");
        assertEquals(5, ledger().settings.objectionSeconds);
        assertEquals(1, ledger().settings.witnessLimit);
    }

    @Test
    void retryReplaysPendingJournals() {
        admin();
        ServerPlayer alice = Host.player("alice");
        MarriageData data = MarriageData.get(Host.server);
        UUID id = UUID.randomUUID();
        // The hand-built journal targets alice's current items with a certificate in slot 7, and
        // the CREDIT operation under the same fresh id has no union, which gives Retry one pending
        // entry to replay.
        List<ItemStack> after = WalletJournal.items(alice);
        after.set(7, new ItemStack(BlockRegistry.CERTIFICATE.get()));
        CompoundTag intent = WalletJournal.intent(alice, id, 0, after);
        data.journals.put(alice.getUUID(), intent);
        data.ledger.op(id, alice.getUUID(), null, MarriageLedger.Kind.CREDIT, 0, 0, "", System.currentTimeMillis());
        run("click ›", "click Retry");
        // After Retry, slot 7 holds the certificate, the operation is DONE and the journal map is
        // empty.
        assertTrue(alice.getInventory().items.get(7).is(BlockRegistry.CERTIFICATE.get()));
        assertEquals(MarriageLedger.OpState.DONE, ledger().operations.get(id).state);
        assertTrue(data.journals.isEmpty());
    }

    @Test
    void adminCancelNeedsAReason() {
        admin();
        // carol proposes to dave with the ring and dave accepts, which gives an ENGAGED union;
        // alice then refreshes so that her admin page can act on it.
        run("join carol", "join dave", "focus carol", "give carol prilavo:engagement_ring", "use carol dave", "focus dave", "click Accept", "focus alice", "click Refresh", "click ›");
        MarriageLedger.Union u = union("carol");
        // Field 15 takes the union id and field 16 the reason; "short" is refused, and the union
        // stays ENGAGED.
        String out = run("type 15 " + u.id, "type 16 short", "click Cancel", "click Confirm", "screen");
        assertTrue(out.contains("Invalid reason."), out);
        assertEquals(MarriageLedger.Phase.ENGAGED, u.phase);
        // The test returns to the Admin tab before the second try, and the longer reason cancels
        // the union and becomes the detail of the first audit entry.
        run("click Admin", "click ›", "type 15 " + u.id, "type 16 Not a real couple", "click Cancel", "click Confirm");
        assertEquals(MarriageLedger.Phase.CANCELLED, u.phase);
        assertEquals("Not a real couple", ledger().audit.getFirst().detail());
    }

    @Test
    void permissionsComeFromTheProviderOrLevelTwo() {
        // Operator alice sees the Admin button as item 7, while bob, who is not an operator, gets
        // no Admin button.
        assertTrue(run("join alice", "join bob", "op alice", "cmd alice marriage altar", "use alice 0 64 0", "use alice 0 64 0", "screen").contains("[7 Admin]"));
        assertFalse(run("focus bob", "use bob 0 64 0", "screen").contains("Admin]"));
        Host.install("realmadmin");
        try {
            // Once the realmadmin extension is installed, alice loses the button even though she
            // is still an operator.
            assertFalse(run("focus alice", "use alice 0 64 0", "screen").contains("Admin]"));
            run("restart");
            // After the restart, MarriagePermissions refuses both register and unregister with
            // IllegalStateException.
            assertThrows(IllegalStateException.class, () -> MarriagePermissions.register(player -> true));
            assertThrows(IllegalStateException.class, () -> MarriagePermissions.unregister(player -> true));
            assertFalse(run("use alice 0 64 0", "screen").contains("Admin]"));
            // From here the extension's own admin toggle decides whether the button shows.
            assertTrue(run("admin alice on", "use alice 0 64 0", "screen").contains("[7 Admin]"));
            assertFalse(run("admin alice off", "use alice 0 64 0", "screen").contains("Admin]"));
        } finally {
            Host.uninstall("realmadmin");
        }
    }
}
