/*
 * Wires the two marriage payloads into NeoForge networking under protocol version "1". Action
 * carries a client request to MarriageService.request on the server thread, and View carries a
 * kind tag plus JSON to MarriageClient.receive on the client thread. The open, snapshot, scene,
 * document and changed helpers fix the kind string, and request is the client-side sender.
 */
package pt.prilavo.network;

import com.google.gson.JsonObject;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import pt.prilavo.client.MarriageClient;
import pt.prilavo.service.MarriageService;

public final class MarriageNetwork {
    private MarriageNetwork() {}

    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("1");
        // enqueueWork moves handling off the network thread; a sender that is not a ServerPlayer
        // is ignored.
        registrar.playToServer(MarriagePackets.Action.TYPE, MarriagePackets.Action.CODEC, (payload, context) -> context.enqueueWork(() -> {
            Player sender = context.player();
            if (sender instanceof ServerPlayer player) MarriageService.request(player, payload.operation(), payload.json());
        }));
        registrar.playToClient(MarriagePackets.View.TYPE, MarriagePackets.View.CODEC, (payload, context) -> context.enqueueWork(() -> MarriageClient.receive(payload.kind(), payload.json())));
    }

    private static void send(ServerPlayer player, String kind, String json) {
        // Sends only over a connection that accepts messages and whose client registered the view
        // channel, so a client without that channel is sent nothing.
        if (player.connection != null && player.connection.isAcceptingMessages() && player.connection.hasChannel(MarriagePackets.View.TYPE.id())) {
            PacketDistributor.sendToPlayer(player, new MarriagePackets.View(kind, json));
        }
    }

    public static void open(ServerPlayer player, String json) { send(player, "open", json); }
    public static void snapshot(ServerPlayer player, String json) { send(player, "snapshot", json); }
    public static void scene(ServerPlayer player, String json) { send(player, "scene", json); }
    public static void document(ServerPlayer player, String json) { send(player, "document", json); }
    /**
     * changed carries an empty JSON object, so only the kind tells the client what happened.
     */
    public static void changed(ServerPlayer player) { send(player, "changed", "{}"); }

    public static void request(String op, JsonObject json) {
        // The JSON is sent as a string and is bounded by the Action codec's 8192-character cap.
        PacketDistributor.sendToServer(new MarriagePackets.Action(op, json.toString()));
    }
}
