// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.DuplicatedByteBuf;
import java.nio.charset.StandardCharsets;
import net.minecraft.network.codec.ByteBufCodecs;

/**
 * Reads and writes through to the source buffer's bytes, with its own reader and writer index
 * (starting at the source's): read back from the same wrapper that was written.
 */
public class FriendlyByteBuf extends DuplicatedByteBuf {
    /**
     * Minecraft's FriendlyByteBuf passes every call to the source instead, moving the source's
     * indices.
     */
    public FriendlyByteBuf(ByteBuf source) { super(source); }

    public FriendlyByteBuf writeVarInt(int value) { ByteBufCodecs.VAR_INT.encode(this, value); return this; }

    public int readVarInt() { return ByteBufCodecs.VAR_INT.decode(this); }

    public FriendlyByteBuf writeVarLong(long value) { ByteBufCodecs.VAR_LONG.encode(this, value); return this; }

    public long readVarLong() { return ByteBufCodecs.VAR_LONG.decode(this); }

    /** UTF-8 bytes after their count; more than maxLength chars throws. */
    public FriendlyByteBuf writeUtf(String text, int maxLength) {
        // Both this and readUtf throw IllegalArgumentException, where Minecraft throws
        // EncoderException and DecoderException.
        if (text.length() > maxLength) throw new IllegalArgumentException("String too big (" + text.length() + " > " + maxLength + ")");
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        writeBytes(bytes);
        return this;
    }

    public String readUtf(int maxLength) {
        int size = readVarInt();
        if (size < 0 || size > maxLength * 3L) throw new IllegalArgumentException("String too big (" + size + " bytes)");
        byte[] bytes = new byte[size];
        readBytes(bytes);
        String text = new String(bytes, StandardCharsets.UTF_8);
        if (text.length() > maxLength) throw new IllegalArgumentException("String too big (" + text.length() + " > " + maxLength + ")");
        return text;
    }
}
