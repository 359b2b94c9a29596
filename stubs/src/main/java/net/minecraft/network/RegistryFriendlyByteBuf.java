// Stand-in for Minecraft: not the real game.
package net.minecraft.network;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** A growable byte buffer; strings go as a 4-byte length and UTF-8 bytes, capped in characters. */
public class RegistryFriendlyByteBuf {
    private byte[] bytes = new byte[0];
    private int readerIndex;

    public RegistryFriendlyByteBuf writeUtf(String text, int maxLength) {
        byte[] utf = text.getBytes(StandardCharsets.UTF_8);
        if (text.length() > maxLength || utf.length > maxLength * 3) {
            // Minecraft throws EncoderException here; this stub throws IllegalArgumentException.
            throw new IllegalArgumentException("String of " + text.length() + " chars exceeds the cap of " + maxLength);
        }
        int at = bytes.length;
        bytes = Arrays.copyOf(bytes, at + 4 + utf.length);
        ByteBuffer.wrap(bytes).putInt(at, utf.length);
        System.arraycopy(utf, 0, bytes, at + 4, utf.length);
        return this;
    }

    public String readUtf(int maxLength) {
        int size = ByteBuffer.wrap(bytes).getInt(readerIndex);
        // Minecraft throws DecoderException for both checks; this stub throws
        // IllegalStateException.
        if (size > maxLength * 3) throw new IllegalStateException("Encoded string of " + size + " bytes exceeds the cap of " + maxLength);
        String text = new String(bytes, readerIndex + 4, size, StandardCharsets.UTF_8);
        readerIndex += 4 + size;
        if (text.length() > maxLength) throw new IllegalStateException("String of " + text.length() + " chars exceeds the cap of " + maxLength);
        return text;
    }
}
