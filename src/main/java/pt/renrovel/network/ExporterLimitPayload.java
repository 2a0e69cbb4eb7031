/*
 * Client-to-server packet with a container id and a stock target, written as two VarInts in that
 * order and read back in the same order under the "exporter_limit" type id.
 */
package pt.renrovel.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import pt.renrovel.RenroVel;

/** Carries a new stock target for the exporter menu with the given container id. */
public record ExporterLimitPayload(int containerId, int target) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<ExporterLimitPayload> TYPE = new CustomPacketPayload.Type<>(
            RenroVel.id("exporter_limit"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ExporterLimitPayload> CODEC = StreamCodec.of(
            (buffer, payload) -> {
                buffer.writeVarInt(payload.containerId);
                buffer.writeVarInt(payload.target);
            },
            buffer -> new ExporterLimitPayload(buffer.readVarInt(), buffer.readVarInt())
    );

    @Override
    public CustomPacketPayload.Type<ExporterLimitPayload> type() {
        return TYPE;
    }
}
