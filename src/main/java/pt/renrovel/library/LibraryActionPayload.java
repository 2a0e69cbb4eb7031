/*
 * Defines the packet a client sends to ask the open library menu to perform an action. It carries
 * the container id, a revision, an action code and a value. register must run once at setup: it
 * registers the payload type and codec for serverbound play, then installs a receiver that passes
 * the fields to LibraryMenu.action.
 */
package pt.renrovel.library;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.inventory.AbstractContainerMenu;

import pt.renrovel.RenroVel;

public record LibraryActionPayload(int containerId, int revision, int action, int value) implements CustomPacketPayload {
    public static final Type<LibraryActionPayload> TYPE =
            new Type<>(RenroVel.id("library_action"));
    /**
     * The four fields are written and read as VarInts in the same order. Changing one side without
     * the other would mix up the fields.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, LibraryActionPayload> CODEC =
            StreamCodec.of(
                    (buf, payload) -> {
                        buf.writeVarInt(payload.containerId);
                        buf.writeVarInt(payload.revision);
                        buf.writeVarInt(payload.action);
                        buf.writeVarInt(payload.value);
                    },
                    buf -> new LibraryActionPayload(
                            buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt()));

    @Override
    public Type<LibraryActionPayload> type() {
        return TYPE;
    }

    public static void register() {
        PayloadTypeRegistry.serverboundPlay().register(TYPE, CODEC);
        ServerPlayNetworking.registerGlobalReceiver(TYPE, (payload, context) -> {
            AbstractContainerMenu menu = context.player().containerMenu;
            // The packet is ignored unless the player's open menu is a LibraryMenu whose container
            // id matches. This stops a packet meant for a closed or different menu from acting on
            // the current one.
            if (menu instanceof LibraryMenu m && m.containerId == payload.containerId) {
                m.action(context.player(), payload.revision, payload.action, payload.value);
            }
        });
    }
}
