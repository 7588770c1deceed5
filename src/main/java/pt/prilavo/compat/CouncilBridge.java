/*
 * Reads the current governor from an optional council mod entirely through reflection, so this
 * code runs whether or not that mod is installed. `loaded` asks the mod list for the mod, and
 * `governor` calls it on the server thread, reads the stored mandate and checks its time window
 * against `serverTime`. The result is null when the mod is absent, when no mandate exists or when
 * the mandate is not active; reflective and runtime failures become an IllegalStateException
 * carrying a translation key.
 */
package pt.prilavo.compat;

import java.lang.reflect.InvocationTargetException;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.ModList;

public final class CouncilBridge {
    /**
     * Holder of the governor's UUID and the name to display.
     */
    public record Governor(UUID id, String name) {}

    private CouncilBridge() {}

    public static boolean loaded() {
        return ModList.get().isLoaded("realmcouncil");
    }

    public static Governor governor(MinecraftServer server, long serverTime) {
        // This check sits outside the try, so its exception is not rewrapped below.
        if (server == null || !server.isSameThread()) throw new IllegalStateException("daily.contracts.invalid_request");
        if (!loaded()) return null;
        try {
            Class<?> data = Class.forName("pt.realmcouncil.CouncilData", true, CouncilBridge.class.getClassLoader());
            Object store = data.getMethod("get", MinecraftServer.class).invoke(null, server);
            Object state = data.getField("state").get(store);
            // A missing state counts as a failure, unlike a missing mandate, which just means no
            // governor.
            if (state == null) throw new IllegalStateException("marriage.error.council");
            Object mandate = state.getClass().getField("mandate").get(state);
            if (mandate == null) return null;
            Class<?> mandateType = mandate.getClass();
            Object player = mandateType.getField("playerId").get(mandate);
            long claimed = mandateType.getField("claimedAt").getLong(mandate);
            long begins = mandateType.getField("beginsAt").getLong(mandate);
            long ends = mandateType.getField("endsAt").getLong(mandate);
            if (!(player instanceof UUID id)) throw new IllegalStateException("marriage.error.council");
            // Active only when claimedAt is positive, beginsAt <= claimedAt <= serverTime and
            // serverTime < endsAt; e.g. begins 100, claimed 150, ends 200: at time 180 it is
            // active, at 200 it returns null because the end is exclusive.
            if (claimed <= 0L || claimed < begins || claimed > serverTime || begins > serverTime || serverTime >= ends || begins >= ends) return null;
            Object name = mandateType.getField("name").get(mandate);
            // A null or non-String name falls back to the UUID text.
            return new Governor(id, name instanceof String text ? text : id.toString());
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ex) {
            // Unwraps InvocationTargetException so the cause is what the mod's own method threw;
            // the exceptions raised at 26 and 34 are also caught here and end up as this cause.
            Throwable failure = ex instanceof InvocationTargetException invocation ? invocation.getCause() : ex;
            throw new IllegalStateException("marriage.error.council", failure);
        }
    }
}
