// Stand-in for Fabric API: written from this mod's calls; not the real class.
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;

import io.netty.buffer.Unpooled;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** The payload types each direction of play may carry, with their codecs; a type registers once. */
public final class PayloadTypeRegistry<B> {
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> SERVERBOUND = new PayloadTypeRegistry<>();
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> CLIENTBOUND = new PayloadTypeRegistry<>();
    private final Map<CustomPacketPayload.Type<?>, StreamCodec<? super B, ?>> codecs = new HashMap<>();

    private PayloadTypeRegistry() {}

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> serverboundPlay() { return SERVERBOUND; }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> clientboundPlay() { return CLIENTBOUND; }

    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec) {
        if (codecs.putIfAbsent(type, codec) != null) throw new IllegalArgumentException("Payload type already registered: " + type);
    }

    boolean has(CustomPacketPayload.Type<?> type) { return codecs.containsKey(type); }

    /** What the other side receives: the payload written with its type's codec and read back; bytes left unread throw. */
    @SuppressWarnings("unchecked")
    CustomPacketPayload transfer(CustomPacketPayload payload, HolderLookup.Provider registries) {
        StreamCodec<B, CustomPacketPayload> codec = (StreamCodec<B, CustomPacketPayload>) codecs.get(payload.type());
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), registries);
        // The payload is encoded and decoded at once on the calling thread, so it reaches the
        // receiver before the send returns, unlike Fabric, where it crosses the connection and is
        // handled later.
        codec.encode((B) buf, payload);
        CustomPacketPayload received = codec.decode((B) buf);
        if (buf.isReadable()) throw new IllegalStateException("Payload " + payload.type() + " left " + buf.readableBytes() + " bytes unread");
        return received;
    }
}
