/*
 * Carries an action from a client's open menu to the server. The handler routes it by the kind of
 * menu the player has open and by its container id. Crafting terminal menus receive the revision,
 * action and value; nexus and assembler menus act only on the cancel action and use the job id.
 * The codec writes the five fields as varints in declaration order and reads them back in the same
 * order.
 */
package pt.renrovel.crafting;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.inventory.AbstractContainerMenu;

import pt.renrovel.RenroVel;
import pt.renrovel.nexus.NexusMenu;

/**
 * Client-to-server action for the crafting terminal; action 7 also cancels a job in the nexus and assembler menus.
 */
public record CraftingActionPayload(int containerId, int revision, int action, int value, long jobId) implements CustomPacketPayload {
    public static final Type<CraftingActionPayload> TYPE = new Type<>(RenroVel.id("crafting_action"));
    /**
     * The read order must match the write order, or the fields would be assigned to the wrong
     * components.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CraftingActionPayload> CODEC = StreamCodec.of(
            (buffer, payload) -> {
                buffer.writeVarInt(payload.containerId);
                buffer.writeVarInt(payload.revision);
                buffer.writeVarInt(payload.action);
                buffer.writeVarInt(payload.value);
                buffer.writeVarLong(payload.jobId);
            },
            buffer -> new CraftingActionPayload(
                    buffer.readVarInt(),
                    buffer.readVarInt(),
                    buffer.readVarInt(),
                    buffer.readVarInt(),
                    buffer.readVarLong()
            )
    );

    /**
     * For actions that target no job; the job id is sent as 0.
     */
    public CraftingActionPayload(int container, int revision, int action, int value) {
        this(container, revision, action, value, 0L);
    }

    @Override
    public Type<CraftingActionPayload> type() {
        return TYPE;
    }

    public static void register() {
        PayloadTypeRegistry.serverboundPlay().register(TYPE, CODEC);
        ServerPlayNetworking.registerGlobalReceiver(TYPE, (payload, context) -> {
            // The container id must match the menu the player has open now, so packets sent for a
            // menu that has since closed are ignored.
            if (context.player().containerMenu instanceof CraftingTerminalMenu terminal
                    && terminal.containerId == payload.containerId) {
                terminal.action(context.player(), payload.revision, payload.action, payload.value);
            } else if (context.player().containerMenu instanceof NexusMenu nexus
                    && nexus.containerId == payload.containerId
                    && payload.action == CraftingTerminalMenu.CANCEL) {
                nexus.cancel(context.player(), payload.jobId);
            } else if (context.player().containerMenu instanceof AssemblerMenu assembler
                    && assembler.containerId == payload.containerId
                    && payload.action == CraftingTerminalMenu.CANCEL) {
                assembler.cancel(context.player(), payload.jobId);
            }
        });
    }
}
