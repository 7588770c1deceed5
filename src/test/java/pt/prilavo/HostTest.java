package pt.prilavo;

import java.nio.file.Path;

import host.Console;
import host.Host;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.TestInfo;

/**
 * Boots the stand-in host with the mod on a fresh world for each test and runs console actions,
 * spacing a player's screen actions past the mod's request throttle.
 */
public abstract class HostTest {
    protected Path world;

    @BeforeEach
    void startHost(TestInfo info) {
        world = Path.of("worlds", getClass().getSimpleName() + "-" + info.getTestMethod().orElseThrow().getName()).toAbsolutePath();
        Host.deleteWorld(world);
        Host.start(world);
        Host.take();
    }

    @AfterEach
    void stopHost() {
        Host.stop();
    }

    /** Runs the actions and returns what they printed. */
    protected static String run(String... lines) {
        Host.take();
        for (String line : lines) {
            if (line.matches("(click|close|key) .*|close")) pause(250);
            Console.run(line);
        }
        return Host.take();
    }

    protected static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
