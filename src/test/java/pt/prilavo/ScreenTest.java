/*
 * Drives the marriage screen opened from the altar or from a ring. The physical flag and station
 * privilege hold only at an altar whose two parts both stand, and closing clears the station. The
 * tabs page and scroll, visual preferences survive a fresh read of their config file, and the
 * public toggle hides the spouse.
 */
package pt.prilavo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import host.Host;

import org.junit.jupiter.api.Test;

import pt.prilavo.client.MarriageClient;
import pt.prilavo.service.MarriageService;

class ScreenTest extends HostTest {
    @Test
    void altarOpensTheScreenWithPrivilegesWhileBothPartsStand() {
        run("join alice", "op alice", "cmd alice marriage altar", "use alice 0 64 0", "use alice 1 64 0");
        assertTrue(screen("alice").get("physical").getAsBoolean());
        assertTrue(MarriageService.station(Host.player("alice")));
        // Breaking the part at 1 64 0 turns the flag off on the next refresh, and the remaining
        // part then no longer opens the screen.
        run("break alice 1 64 0", "click Refresh");
        assertFalse(screen("alice").get("physical").getAsBoolean());
        String out = run("close", "use alice 0 64 0");
        assertTrue(out.contains("alice | You must use a wedding altar."), out);
    }

    @Test
    void ringOpensThePersonalScreenWithoutPrivileges() {
        run("join alice", "give alice prilavo:wedding_ring", "use alice");
        assertFalse(screen("alice").get("physical").getAsBoolean());
        assertEquals("SINGLE", screen("alice").get("status").getAsString());
    }

    @Test
    void tabsPagingRefreshAndClose() {
        engage();
        run("use alice 0 64 0");
        String out = run("click Terms", "screen", "click ›", "screen", "scroll -5", "click Ceremony", "screen", "click Refresh", "click Journal", "screen");
        // There are 13 entries with 11 shown: the first page reads 1–11, and the › page ends at
        // the last entry, starting at 13 − 11 + 1 = 3.
        assertTrue(out.contains("1–11 / 13") && out.contains("3–13 / 13"), out);
        // Parentheses mark an inactive button in the console's screen print, so Start ceremony is
        // listed but not yet usable.
        assertTrue(out.contains("Phase  Engaged") && out.contains("(8 Start ceremony)"), out);
        assertTrue(out.contains("Proposal accepted") && out.contains("Proposal made"), out);
        assertTrue(MarriageService.station(Host.player("alice")));
        run("close");
        assertNull(Host.client("alice").screen);
        assertFalse(MarriageService.station(Host.player("alice")));
    }

    @Test
    void effectsAreKeptForTheNextStart() throws Exception {
        Path file = Path.of("config/realm-marriage-visuals.json");
        Files.deleteIfExists(file);
        // The preferences are cached in a static field. Clearing it by reflection makes
        // preferences() read the file again, and the final clear leaves no cached value behind.
        var cached = MarriageClient.class.getDeclaredField("preferences");
        cached.setAccessible(true);
        cached.set(null, null);
        String out = run("join alice", "give alice prilavo:wedding_ring", "use alice", "click Effects", "click On", "click Normal", "click 65%", "screen");
        // Each click advances its setting, so after the clicks the labels read Off, Reduced and 80
        // %.
        assertTrue(out.contains("[7 Off]") && out.contains("[8 Reduced]") && out.contains("[9 80%]"), out);
        cached.set(null, null);
        MarriageClient.Preferences read = MarriageClient.preferences();
        assertTrue(!read.enabled && read.reduced && read.volume == .8F);
        Files.delete(file);
        cached.set(null, null);
    }

    @Test
    void privacyToggleHidesTheSpouse() {
        engage();
        run("use alice 0 64 0", "click Public");
        assertFalse(ledger().citizen(Host.player("alice").getUUID()).publicSpouse);
        assertTrue(run("screen").contains("Private"));
    }
}
