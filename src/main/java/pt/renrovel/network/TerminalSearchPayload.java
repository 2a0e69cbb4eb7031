/*
 * Carries a search query and a list of integer ids from client to server, tagged with the
 * container id of the menu that sent it. The codec writes the container id, a length-capped
 * string, a count and then each id as a VarInt, and reading follows the same order. Both the codec
 * and the compact constructor enforce 64 characters and 8192 ids as limits, and the stored list is
 * always an unmodifiable copy.
 */
package pt.renrovel.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import pt.renrovel.RenroVel;

public record TerminalSearchPayload(int containerId, String query, List<Integer> localIds) implements CustomPacketPayload {
    public
    static final CustomPacketPayload.Type<TerminalSearchPayload> TYPE =
        new CustomPacketPayload.Type<>(RenroVel.id("terminal_search"));
    public static final int MAX_QUERY = 64;
    public static final int MAX_IDS = 8192;
    public static final StreamCodec<RegistryFriendlyByteBuf, TerminalSearchPayload> CODEC = StreamCodec.of(
        (buffer, payload) -> {
            buffer.writeVarInt(payload.containerId);
            // The maximum given to writeUtf must equal the one passed to readUtf below, or the two
            // sides would disagree about a valid query.
            buffer.writeUtf(payload.query, MAX_QUERY);
            buffer.writeVarInt(payload.localIds.size());
            for (int id : payload.localIds) buffer.writeVarInt(id);
        },
        buffer -> {
            int containerId = buffer.readVarInt();
            String query = buffer.readUtf(MAX_QUERY);
            int count = buffer.readVarInt();
            // The count is checked before the ArrayList is sized, so a negative or oversized count
            // from the wire fails here with one exception instead of allocating or reading on.
            if (count < 0 || count > MAX_IDS) throw new IllegalArgumentException("Terminal search ID list exceeds its bound");
            ArrayList<Integer> ids = new ArrayList<>(count);
            for (int index = 0; index < count; index++) ids.add(buffer.readVarInt());
            return new TerminalSearchPayload(containerId, query, ids);
        }
    );

    /**
     * Convenience form for a search without local ids; it goes through the compact constructor
     * with an empty list.
     */
    public TerminalSearchPayload(int containerId, String query) {
        this(containerId, query, List.of());
    }

    public TerminalSearchPayload {
        if (query.length() > MAX_QUERY || localIds.size() > MAX_IDS) {
            throw new IllegalArgumentException("Terminal search exceeds its bounds");
        }
        // List.copyOf yields an unmodifiable list and rejects null elements, so later changes to
        // the caller's list cannot alter the payload.
        localIds = List.copyOf(localIds);
    }

    @Override
    public CustomPacketPayload.Type<TerminalSearchPayload> type() {
        return TYPE;
    }
}
