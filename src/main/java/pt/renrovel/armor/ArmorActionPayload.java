/*
 * Carries a single int action code as a custom network payload, identified by the "armor_action"
 * id and encoded as a variable-length int.
 */
package pt.renrovel.armor;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import pt.renrovel.RenroVel;

public record ArmorActionPayload(int action) implements CustomPacketPayload {
    public static final Type<ArmorActionPayload> TYPE = new Type<>(RenroVel.id("armor_action"));
    /**
     * Writes and reads only the action field; on decode the record constructor rebuilds the
     * payload.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ArmorActionPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, ArmorActionPayload::action, ArmorActionPayload::new);
    public Type<ArmorActionPayload> type() { return TYPE; }
}
