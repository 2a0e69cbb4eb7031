// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.network.codec;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import io.netty.buffer.ByteBuf;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.RegistryFriendlyByteBuf;

public final class ByteBufCodecs {
    public static final StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    /** 7 bits per byte, low groups first, high bit set while more bytes follow. */
    public static final StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of((buf, value) -> {
        int v = value;
        while ((v & ~0x7F) != 0) { buf.writeByte(v & 0x7F | 0x80); v >>>= 7; }
        buf.writeByte(v);
    }, buf -> {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalArgumentException("VarInt too big");
            byte b = buf.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    });
    public static final StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of((buf, value) -> {
        long v = value;
        while ((v & ~0x7FL) != 0) { buf.writeByte((int) (v & 0x7F) | 0x80); v >>>= 7; }
        buf.writeByte((int) v);
    }, buf -> {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 70) throw new IllegalArgumentException("VarLong too big");
            byte b = buf.readByte();
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    });

    /** A list of at most max elements, its size first. */
    public static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int max) {
        return element -> StreamCodec.of((buf, list) -> {
            if (list.size() > max) throw new IllegalArgumentException("List of " + list.size() + " exceeds " + max);
            VAR_INT.encode(buf, list.size());
            for (V value : list) element.encode(buf, value);
        }, buf -> {
            int size = VAR_INT.decode(buf);
            if (size < 0 || size > max) throw new IllegalArgumentException("List of " + size + " exceeds " + max);
            List<V> list = new ArrayList<>(size);
            for (int i = 0; i < size; i++) list.add(element.decode(buf));
            return list;
        });
    }

    /** The codec's JSON form (with the buffer's registries) as one string. */
    public static <T> StreamCodec<RegistryFriendlyByteBuf, T> fromCodecWithRegistries(Codec<T> codec) {
        // Minecraft's version writes the value as an NBT tag through registry-aware NBT ops, so
        // these bytes don't match its wire form.
        return StreamCodec.of((buf, value) -> buf.writeUtf(codec.encodeStart(ops(buf), value).getOrThrow().toString(), Integer.MAX_VALUE / 3),
                buf -> codec.parse(ops(buf), JsonParser.parseString(buf.readUtf(Integer.MAX_VALUE / 3))).getOrThrow());
    }

    private static DynamicOps<JsonElement> ops(RegistryFriendlyByteBuf buf) {
        return buf.registryAccess() == null ? JsonOps.INSTANCE : buf.registryAccess().createSerializationContext(JsonOps.INSTANCE);
    }

    private ByteBufCodecs() {}
}
