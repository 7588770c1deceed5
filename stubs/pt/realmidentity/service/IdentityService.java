// Stand-in for the realmidentity mod (not available here): shows the marriage certificate a player holds,
// read through the marriage mod's API.
package pt.realmidentity.service;

import com.google.gson.JsonParser;

import java.time.Instant;
import java.time.ZoneOffset;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;

import pt.prilavo.api.MarriageApi;

public final class IdentityService {
    private IdentityService() {}

    public static void inspectMarriageHeld(ServerPlayer player, InteractionHand hand) {
        var document = JsonParser.parseString(MarriageApi.documentJson(player, player.getItemInHand(hand))).getAsJsonObject();
        String date = Instant.ofEpochMilli(document.get("marriedAt").getAsLong()).atOffset(ZoneOffset.UTC).toLocalDate().toString();
        player.displayClientMessage(Component.literal("Identity record: marriage of " + document.get("a").getAsString() + " & " + document.get("b").getAsString()
                + " on " + date + ", priest " + document.get("priest").getAsString() + ", witnesses " + document.get("witnesses") + ", certificate " + document.get("id").getAsString()), false);
    }
}
