/*
 * Defines the two payload records and their stream codecs, each writing two length-capped UTF
 * strings in field order and reading them back in the same order under the same caps.
 */
package pt.prilavo.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public final class MarriagePackets {
    private MarriagePackets() {}

    public record Action(String operation, String json) implements CustomPacketPayload {
        public static final Type<Action> TYPE = new Type<>(ResourceLocation.parse("prilavo:action"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Action> CODEC = StreamCodec.of(
                (buffer, action) -> {
                    // Caps count characters: operation at most 24 and json at most 8192; a longer
                    // string fails on write, and the read caps must stay equal so a written packet
                    // decodes.
                    buffer.writeUtf(action.operation, 24);
                    buffer.writeUtf(action.json, 8192);
                },
                buffer -> new Action(buffer.readUtf(24), buffer.readUtf(8192)));

        @Override
        public Type<Action> type() { return TYPE; }
    }

    public record View(String kind, String json) implements CustomPacketPayload {
        public static final Type<View> TYPE = new Type<>(ResourceLocation.parse("prilavo:view"));
        public static final StreamCodec<RegistryFriendlyByteBuf, View> CODEC = StreamCodec.of(
                (buffer, view) -> {
                    buffer.writeUtf(view.kind, 16);
                    // Server-to-client JSON gets the larger cap of 65536, with kind at most 16.
                    buffer.writeUtf(view.json, 65536);
                },
                buffer -> new View(buffer.readUtf(16), buffer.readUtf(65536)));

        @Override
        public Type<View> type() { return TYPE; }
    }
}
