/*
 * Builds JSON strings for outside callers: a player's marriage status as seen by another player,
 * and the description MarriageService.document gives for a held item.
 */
package pt.prilavo.api;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import pt.prilavo.data.MarriageData;
import pt.prilavo.domain.MarriageLedger;
import pt.prilavo.service.MarriageService;

public final class MarriageApi {
    public static final int VERSION = 1;
    private MarriageApi() {
    }

    public static String statusJson(MinecraftServer server, UUID owner, UUID viewer) {
        MarriageData data = MarriageData.get(server);
        MarriageLedger.Citizen citizen = data.ledger.citizens.get(owner);
        // A player with no ledger record gets a fixed SINGLE answer.
        if (citizen == null) {
            return "{\"status\":\"SINGLE\"}";
        }
        MarriageLedger.Union union = data.ledger.current(owner);
        // LinkedHashMap keeps status first in the output, ahead of the spouse fields.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("status", data.ledger.status(owner));
        // Spouse UUID, name and marriage id appear only for a MARRIED union, and only when the
        // owner made the spouse public or is viewing their own status.
        if (union != null && union.phase == MarriageLedger.Phase.MARRIED && (citizen.publicSpouse || owner.equals(viewer))) {
            result.put("spouse", union.spouse(owner).toString());
            result.put("name", data.ledger.citizen(union.spouse(owner)).name);
            result.put("marriage", union.id.toString());
        }
        return MarriageLedger.JSON.toJson(result);
    }

    public static String documentJson(ServerPlayer holder, ItemStack stack) {
        return MarriageLedger.JSON.toJson(MarriageService.document(holder, stack));
    }
}
