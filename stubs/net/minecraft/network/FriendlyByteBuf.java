// Stand-in for Minecraft's FriendlyByteBuf: a byte buffer with length-limited UTF strings.
package net.minecraft.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

public class FriendlyByteBuf {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);
    private DataInputStream in;

    public FriendlyByteBuf writeUtf(String text, int maxLength) {
        // Throws IllegalArgumentException where the real buffer throws an EncoderException.
        if (text.length() > maxLength) throw new IllegalArgumentException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        byte[] encoded = text.getBytes(StandardCharsets.UTF_8);
        try {
            // A four-byte length where the real buffer writes a VarInt, so the bytes differ.
            out.writeInt(encoded.length);
            out.write(encoded);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    public String readUtf(int maxLength) {
        try {
            if (in == null) in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
            byte[] encoded = new byte[in.readInt()];
            in.readFully(encoded);
            String text = new String(encoded, StandardCharsets.UTF_8);
            if (text.length() > maxLength) throw new IllegalArgumentException("The received string length is longer than maximum allowed (" + text.length() + " > " + maxLength + ")");
            return text;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
