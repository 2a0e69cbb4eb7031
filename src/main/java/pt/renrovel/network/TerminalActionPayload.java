/*
 * Carries one terminal action from client to server as a container id, a revision, an index and an
 * action code.
 */
package pt.renrovel.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import pt.renrovel.RenroVel;

/** Terminal action sent from the client, written as four var-ints. */
public record TerminalActionPayload(int containerId, int revision, int index, int action)
		implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<TerminalActionPayload> TYPE = new CustomPacketPayload.Type<>(
			RenroVel.id("terminal_action"));
	/**
	 * Constructor arguments are evaluated left to right, so the four var-ints are read back in the
	 * order they were written. Changing the order on either side swaps fields.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, TerminalActionPayload> CODEC = StreamCodec.of(
			(buffer, payload) -> {
				buffer.writeVarInt(payload.containerId);
				buffer.writeVarInt(payload.revision);
				buffer.writeVarInt(payload.index);
				buffer.writeVarInt(payload.action);
			},
			buffer -> new TerminalActionPayload(buffer.readVarInt(), buffer.readVarInt(),
					buffer.readVarInt(), buffer.readVarInt()));

	@Override
	public Type<TerminalActionPayload> type() {
		return TYPE;
	}
}
