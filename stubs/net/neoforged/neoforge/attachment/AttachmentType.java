// Stand-in for NeoForge's AttachmentType: data attached to a holder, with a default and, when it has a
// codec, kept in the holder's saved data.
package net.neoforged.neoforge.attachment;

import com.mojang.serialization.Codec;

import java.util.function.Supplier;

public final class AttachmentType<T> {
    private final Supplier<T> defaultValue;
    private Codec<T> codec;

    private AttachmentType(Supplier<T> defaultValue) { this.defaultValue = defaultValue; }

    public static <T> Builder<T> builder(Supplier<T> defaultValue) { return new Builder<>(defaultValue); }

    public Supplier<T> defaultValue() { return defaultValue; }

    public Codec<T> codec() { return codec; }

    public static final class Builder<T> {
        private final AttachmentType<T> type;

        private Builder(Supplier<T> defaultValue) { type = new AttachmentType<>(defaultValue); }

        public Builder<T> serialize(Codec<T> codec) { type.codec = codec; return this; }

        public AttachmentType<T> build() { return type; }
    }
}
