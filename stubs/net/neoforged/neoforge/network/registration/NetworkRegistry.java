// Stand-in for NeoForge's NetworkRegistry: the registered payload channels. Every payload crosses
// through its StreamCodec, and handlers' work runs on the main-thread queue.
package net.neoforged.neoforge.network.registration;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    private record Channel(StreamCodec<? super RegistryFriendlyByteBuf, ?> codec, IPayloadHandler<?> handler, boolean toServer, String version) {}

    private static final Map<ResourceLocation, Channel> CHANNELS = new HashMap<>();
    private static final Deque<Runnable> WORK = new ArrayDeque<>();

    private NetworkRegistry() {}

    static void add(CustomPacketPayload.Type<?> type, StreamCodec<? super RegistryFriendlyByteBuf, ?> codec, IPayloadHandler<?> handler, boolean toServer, String version) {
        if (CHANNELS.putIfAbsent(type.id(), new Channel(codec, handler, toServer, version)) != null) throw new IllegalStateException("Duplicate payload " + type.id());
    }

    public static boolean hasChannel(ResourceLocation id, boolean toServer) {
        Channel channel = CHANNELS.get(id);
        return channel != null && channel.toServer == toServer;
    }

    /** Writes the payload with its codec and reads a new one back, as the wire would. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static CustomPacketPayload transfer(CustomPacketPayload payload) {
        Channel channel = CHANNELS.get(payload.type().id());
        if (channel == null) throw new IllegalStateException("Unknown payload " + payload.type().id());
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
        ((StreamCodec) channel.codec).encode(buffer, payload);
        return (CustomPacketPayload) ((StreamCodec) channel.codec).decode(buffer);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void handle(CustomPacketPayload payload, Player player) {
        ((IPayloadHandler) CHANNELS.get(payload.type().id()).handler).handle(payload, new IPayloadContext() {
            public CompletableFuture<Void> enqueueWork(Runnable task) {
                WORK.add(task);
                // The future is complete before the task runs, while NeoForge's completes after
                // the main thread runs it.
                return CompletableFuture.completedFuture(null);
            }

            public Player player() { return player; }
        });
    }

    /** Runs the queued main-thread work, in order, until none is left. */
    public static void runWork() {
        for (Runnable task = WORK.poll(); task != null; task = WORK.poll()) task.run();
    }
}
