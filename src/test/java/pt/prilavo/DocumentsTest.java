/*
 * Checks the marriage documents: claiming the ring and certificate, the receipt kept in a player's
 * persistent data, inspecting a certificate and spotting a changed ring, a pending wallet journal
 * applied at login, a ledger that reads back the same after a restart, and the status and document
 * JSON from MarriageApi. claim() opens the Home tab at the altar, claims, and prints the
 * inventory. reset() runs after each test and puts back multiplayer mode and the missing
 * realmidentity extension, because two tests change them.
 */
package pt.prilavo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.util.List;
import java.util.UUID;

import host.Host;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import pt.prilavo.api.MarriageApi;
import pt.prilavo.block.BlockRegistry;
import pt.prilavo.data.MarriageData;
import pt.prilavo.domain.MarriageLedger;
import pt.prilavo.service.WalletJournal;

class DocumentsTest extends HostTest {
    @AfterEach
    void reset() {
        Host.singleplayer = false;
        Host.uninstall("realmidentity");
    }

    private static String claim(String name) {
        return run("focus " + name, "use " + name + " 0 64 0", "click Home", "click Claim documents", "inv " + name);
    }

    @Test
    void claimPutsBothDocumentsInFreeSlotsOnce() {
        wed();
        String out = claim("alice");
        // Here the two documents land in slots 1 and 2.
        assertTrue(out.contains("alice | slot 1: 1 Wedding Ring") && out.contains("alice | slot 2: 1 Marriage Certificate"), out);
        MarriageLedger.Union u = union("alice");
        // The claim is recorded in the union's claimed set and leaves no journal behind, and
        // savedReceipt with false accepts the receipt stored under WalletJournal.RECEIPT.
        assertTrue(u.claimed.contains(Host.player("alice").getUUID()));
        assertTrue(MarriageData.get(Host.server).journals.isEmpty());
        assertTrue(WalletJournal.savedReceipt(Host.player("alice"), (CompoundTag) Host.player("alice").getPersistentData().get(WalletJournal.RECEIPT), false));
        out = run("click Refresh", "screen");
        // After the claim, the button prints as (8 Claim documents) instead of in brackets, so a
        // second claim is not offered.
        assertTrue(out.contains("(8 Claim documents)"), out);
        // A full inventory is refused.
        out = run("give bob stone 2304", "focus bob", "use bob 0 64 0", "click Home", "click Claim documents", "screen");
        // 2304 stone is 36 stacks of 64, enough to fill bob's main inventory, so the claim finds
        // no free slot and bob is not marked as having claimed.
        assertTrue(out.contains("Your inventory is full."), out);
        assertFalse(u.claimed.contains(Host.player("bob").getUUID()));
    }

    @Test
    void singlePlayerOwnerKeepsTheReceiptInLevelData() {
        // In singleplayer mode alice is the singleplayer owner, and savedReceipt finds her receipt
        // only when passed true.
        Host.singleplayer = true;
        wed();
        claim("alice");
        ServerPlayer alice = Host.player("alice");
        assertTrue(Host.server.isSingleplayerOwner(alice.getGameProfile()));
        assertTrue(WalletJournal.savedReceipt(alice, (CompoundTag) alice.getPersistentData().get(WalletJournal.RECEIPT), true));
        assertTrue(union("alice").claimed.contains(alice.getUUID()));
    }

    @Test
    void inspectShowsAuthenticCertificatesAndRefusesForgedRings() {
        wed();
        claim("alice");
        String out = run("hold alice 2", "sneak alice on", "use alice", "screen", "focus bob", "click Refresh", "focus alice", "screen");
        // The text after the last "screen: " is the final screen printout, and that is what the
        // assertions check.
        String last = out.substring(out.lastIndexOf("screen: "));
        assertTrue(last.startsWith("screen: Marriage Certificate") && last.contains("Couple  alice & bob") && last.contains("Priest  carol") && last.contains("Witness  dave"), out);
        ItemStack ring = Host.player("alice").getInventory().items.get(1);
        CompoundTag tag = ring.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // Putting a random UUID in place of the token inside the ring's "prilavo" custom data is
        // enough to make the ring fail as not authentic.
        tag.getCompound("prilavo").putUUID("token", UUID.randomUUID());
        ring.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        assertTrue(run("hold alice 1", "use alice").contains("alice | This document is not authentic."));
        // With realmidentity installed, using the certificate prints an identity record naming the
        // couple.
        Host.install("realmidentity");
        out = run("hold alice 2", "use alice");
        assertTrue(out.contains("alice | Identity record: marriage of alice & bob"), out);
    }

    @Test
    void pendingJournalIsAppliedOnceAtLoginAndTheReceiptSurvivesRespawn() {
        wed();
        ServerPlayer bob = Host.player("bob");
        MarriageData data = MarriageData.get(Host.server);
        MarriageLedger.Union u = union("bob");
        // As in the admin retry test, a journal that puts a ring in slot 5 and a DOCUMENTS
        // operation for bob's union are written by hand, and persist saves them before bob leaves
        // and the server restarts.
        List<ItemStack> after = WalletJournal.items(bob);
        after.set(5, new ItemStack(BlockRegistry.WEDDING_RING.get()));
        UUID id = UUID.randomUUID();
        CompoundTag intent = WalletJournal.intent(bob, id, 0, after);
        data.journals.put(bob.getUUID(), intent);
        data.ledger.op(id, bob.getUUID(), u, MarriageLedger.Kind.DOCUMENTS, 0, 0, "", System.currentTimeMillis());
        data.persist(Host.server);
        run("leave bob", "restart", "join bob");
        // At bob's next login the journal is applied: slot 5 holds the ring, the journal is gone
        // and the operation is DONE.
        assertTrue(Host.player("bob").getInventory().items.get(5).is(BlockRegistry.WEDDING_RING.get()));
        assertTrue(MarriageData.get(Host.server).journals.isEmpty());
        assertEquals(MarriageLedger.OpState.DONE, ledger().operations.get(id).state);
        run("leave bob", "join bob");
        // A second login must not apply it again, so exactly one ring is found.
        assertEquals(1, Host.player("bob").getInventory().items.stream().filter(s -> s.is(BlockRegistry.WEDDING_RING.get())).count());
        Tag receipt = Host.player("bob").getPersistentData().get(WalletJournal.RECEIPT);
        run("respawn bob");
        // The receipt tag stays the same across a respawn.
        assertEquals(receipt, Host.player("bob").getPersistentData().get(WalletJournal.RECEIPT));
    }

    @Test
    void restartReadsTheSameLedgerBack() {
        wed();
        claim("alice");
        // The ledger's JSON from before a full stop and start of the same world must match what is
        // read back after it.
        String before = MarriageLedger.JSON.toJson(ledger());
        Host.stop();
        Host.start(world);
        assertEquals(before, MarriageLedger.JSON.toJson(ledger()));
    }

    @Test
    void statusAndDocumentJson() {
        wed();
        claim("alice");
        UUID alice = Host.player("alice").getUUID(), bob = Host.player("bob").getUUID();
        String out = run("join eve", "status alice carol", "status eve carol");
        // carol sees alice's spouse UUID and name, while unmarried eve shows only SINGLE.
        assertTrue(out.contains("alice | status seen by carol: {\"status\":\"MARRIED\",\"spouse\":\"" + bob + "\",\"name\":\"bob\""), out);
        assertTrue(out.contains("eve | status seen by carol: {\"status\":\"SINGLE\"}"), out);
        out = run("focus alice", "click Home", "click Public", "status alice carol", "status alice alice");
        // After alice clicks Public, carol sees only the status, while alice still sees her own
        // spouse and name.
        assertTrue(out.contains("alice | status seen by carol: {\"status\":\"MARRIED\"}"), out);
        assertTrue(out.contains("alice | status seen by alice: {\"status\":\"MARRIED\",\"spouse\":\"" + bob + "\",\"name\":\"bob\""), out);
        // documentJson on the certificate in slot 2 reports it as authentic, owned by alice, with
        // dave as the only witness.
        var document = JsonParser.parseString(MarriageApi.documentJson(Host.player("alice"), Host.player("alice").getInventory().items.get(2))).getAsJsonObject();
        assertTrue(document.get("authentic").getAsBoolean());
        assertEquals(alice.toString(), document.get("owner").getAsString());
        assertEquals("[\"dave\"]", document.get("witnesses").toString());
    }
}
