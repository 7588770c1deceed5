// Stand-in for the realmadmin mod: while installed, it registers a MarriagePermissions provider once the
// server has started and unregisters it when the server stops; the provider answers from its own list of
// administrators (the console's `admin NAME on|off`).
package pt.realmadmin;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import pt.prilavo.api.MarriagePermissions;

@EventBusSubscriber(modid = "realmadmin")
public final class RealmAdmin {
    public static final Set<UUID> ADMINS = new HashSet<>();
    private static final MarriagePermissions.Provider PROVIDER = player -> ADMINS.contains(player.getUUID());
    private static boolean registered;

    private RealmAdmin() {}

    @SubscribeEvent
    public static void started(ServerStartedEvent event) {
        if (!ModList.get().isLoaded("realmadmin")) return;
        MarriagePermissions.register(PROVIDER);
        registered = true;
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        if (registered) MarriagePermissions.unregister(PROVIDER);
        registered = false;
    }
}
