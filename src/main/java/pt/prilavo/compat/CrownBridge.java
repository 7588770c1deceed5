/*
 * Forwards marriage payments to an optional treasury mod by reflecting on its API class, which
 * must report VERSION 1. `preflight` calls the API's preflight with the same argument order that
 * `transfer` uses for credit, so a caller can check a payment before making it. Errors thrown
 * inside the API reach the catch as InvocationTargetException and are rewrapped with the crown
 * error key.
 */
package pt.prilavo.compat;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.ModList;

public final class CrownBridge {
    private CrownBridge() {}

    public static boolean loaded() {
        return ModList.get().isLoaded("kingdomtreasury");
    }

    public static void transfer(MinecraftServer server, UUID receipt, UUID source, long amount) {
        // Zero returns before any class lookup, so it succeeds even without the mod; negative
        // amounts are passed on unchanged.
        if (amount == 0L) return;
        try {
            Class<?> api = Class.forName("pt.crownledger.api.CrownMarriageApi");
            // A wrong version throws a bare IllegalStateException, which the catch below does not
            // rewrap.
            if (api.getField("VERSION").getInt(null) != 1) throw new IllegalStateException();
            api.getMethod("credit", MinecraftServer.class, UUID.class, UUID.class, long.class).invoke(null, server, source, receipt, amount);
        } catch (ReflectiveOperationException | LinkageError error) {
            throw new IllegalStateException("marriage.error.crown", error);
        }
    }

    public static void preflight(MinecraftServer server, UUID receipt, UUID source, long amount) {
        if (amount == 0L) return;
        try {
            Class<?> api = Class.forName("pt.crownledger.api.CrownMarriageApi");
            if (api.getField("VERSION").getInt(null) != 1) throw new IllegalStateException();
            api.getMethod("preflight", MinecraftServer.class, UUID.class, UUID.class, long.class).invoke(null, server, source, receipt, amount);
        } catch (ReflectiveOperationException | LinkageError error) {
            throw new IllegalStateException("marriage.error.crown", error);
        }
    }
}
