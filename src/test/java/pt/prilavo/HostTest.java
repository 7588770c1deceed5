package pt.prilavo;

import java.nio.file.Path;

import com.google.gson.JsonObject;

import host.Console;
import host.Host;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.TestInfo;

import pt.prilavo.client.MarriageScreen;
import pt.prilavo.data.MarriageData;
import pt.prilavo.domain.MarriageLedger;

/**
 * Boots the stand-in host with the mod on a fresh world for each test and runs console actions.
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

    /** alice (an operator) and bob get engaged beside an altar at 0 64 0; carol and dave are online. */
    protected static String engage() {
        return run("join alice", "join bob", "join carol", "join dave", "op alice", "cmd alice marriage altar", "use alice 0 64 0",
                "give alice prilavo:engagement_ring", "use alice bob", "focus bob", "click Accept", "focus alice");
    }

    /** After engage: carol priest, dave witness, both partners agree at the altar, carol and dave accept. */
    protected static String plan() {
        return engage() + terms("click 8", "click 9", "click 9");
    }

    /** The terms tab actions given, then the agreement of both partners and the invitations accepted. */
    protected static String terms(String... actions) {
        run("focus alice", "use alice 0 64 0", "click Terms");
        return run(actions) + run("click Save", "click Home", "click Agree", "focus bob", "use bob 0 64 0", "click Home", "click Agree",
                "focus carol", "click Home", "click Accept", "focus dave", "click Accept");
    }

    /** After plan: carol starts the ceremony at the altar and steps to the objections. */
    protected static String ceremony() {
        return plan() + start();
    }

    protected static String start() {
        return run("focus carol", "use carol 0 64 0", "click Ceremony", "click Start ceremony", "tick 10", "click Next step", "click Next step", "tick 10");
    }

    /** After ceremony: the objection window is closed, the vows are said, dave signs and carol seals. */
    protected static String wed() {
        return ceremony() + vows();
    }

    protected static String vows() {
        union("alice").objectionUntil = 0;
        return run("tick 10", "click Refresh", "click Ask for vows", "focus alice", "click Ceremony", "click I do", "focus carol", "click Ask for vows",
                "focus bob", "click Ceremony", "click I do", "focus dave", "click Ceremony", "click Sign", "focus carol", "click Seal the marriage", "tick 10");
    }

    protected static MarriageLedger ledger() { return MarriageData.get(Host.server).ledger; }

    protected static MarriageLedger.Union union(String name) { return ledger().current(Host.player(name).getUUID()); }

    protected static JsonObject screen(String name) { return ((MarriageScreen) Host.client(name).screen).data(); }

    /** Runs the actions and returns what they printed. */
    protected static String run(String... lines) {
        Host.take();
        for (String line : lines) Console.run(line);
        return Host.take();
    }
}
