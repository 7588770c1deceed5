/*
 * Lets one outside mod decide who may administer marriages, with an operator-level fallback when
 * none is registered.
 */
package pt.prilavo.api;

import java.util.Objects;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;

public final class MarriagePermissions {
    public static final int VERSION = 1;
    private static volatile Provider provider;

    private MarriagePermissions() {
    }

    public static synchronized void register(Provider candidate) {
        if (provider != null) {
            throw new IllegalStateException();
        }
        provider = Objects.requireNonNull(candidate);
    }

    public static synchronized void unregister(Provider candidate) {
        if (provider != candidate || candidate == null) {
            throw new IllegalStateException();
        }
        provider = null;
    }

    public static boolean admin(ServerPlayer player) {
        // provider is volatile so this unlocked read sees the latest register or unregister; a
        // provider that throws denies access rather than failing the caller.
        if (provider != null) {
            try {
                return provider.canAdminister(player);
            } catch (RuntimeException | LinkageError ignored) {
                return false;
            }
        }
        // With no provider, a loaded realmadmin mod denies everyone; otherwise permission level 2
        // decides.
        return !ModList.get().isLoaded("realmadmin") && player.hasPermissions(2);
    }

    public interface Provider {
        boolean canAdminister(ServerPlayer player);
    }
}
