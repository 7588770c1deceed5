/*
 * Checks that the marriage ledger is written to data/realm_marriage.dat in the world folder as
 * soon as a player joins, and is read back after a restart. It also checks that a file which
 * cannot be read leaves players told the records are unavailable, while its bytes stay untouched
 * through shutdown.
 */
package pt.prilavo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import host.Host;

import org.junit.jupiter.api.Test;

import pt.prilavo.data.MarriageData;

class StorageTest extends HostTest {
    @Test
    void ledgerIsWrittenOnJoinAndReadBackAfterRestart() throws Exception {
        var alice = Host.join("alice").getUUID();
        Path file = world.resolve("data/realm_marriage.dat");
        assertTrue(Files.isRegularFile(file));
        Host.stop();
        Host.start(world);
        assertTrue(MarriageData.get(Host.server).ledger.citizens.containsKey(alice));
    }

    @Test
    void unreadableFileIsRefusedNotReplaced() throws Exception {
        Host.stop();
        Path file = world.resolve("data/realm_marriage.dat");
        Files.createDirectories(file.getParent());
        byte[] broken = "not a ledger".getBytes();
        Files.write(file, broken);
        Host.start(world);
        String out = run("join alice");
        assertTrue(out.contains("alice | Marriage records are unavailable"), out);
        Host.stop();
        // Byte-for-byte equality shows that shutdown did not overwrite the broken file.
        assertArrayEquals(broken, Files.readAllBytes(file));
        Host.start(world);
    }
}
