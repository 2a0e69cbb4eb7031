/*
 * Empty network payload that signals a request to open the guide; its unit codec writes no bytes
 * and always decodes to one shared instance.
 */
package pt.renrovel.guide;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import pt.renrovel.RenroVel;

public record GuideOpenPayload() implements CustomPacketPayload {
    public static final Type<GuideOpenPayload> TYPE = new Type<>(RenroVel.id("guide_open"));
    public static final StreamCodec<RegistryFriendlyByteBuf, GuideOpenPayload> CODEC = StreamCodec.unit(new GuideOpenPayload());
    @Override public Type<GuideOpenPayload> type() { return TYPE; }
}
