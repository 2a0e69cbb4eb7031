/*
 * Serverbound payload carrying a menu id, the target revision the client saw, and the chosen
 * enchantments. initialize registers its codec and a handler that passes the request to the
 * player's open ChamberMenu only when the container ids match. The menu itself does all further
 * checking. The boolean result of enchant is discarded.
 */
package pt.renrovel.enchanting;

import java.util.List;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

import pt.renrovel.RenroVel;

public record ChamberSelection(int containerId, int revision, List<ChamberMenu.Choice> choices)
        implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<ChamberSelection> TYPE = new CustomPacketPayload.Type<>(
            RenroVel.id("chamber_selection"));
    /**
     * Each choice is encoded as two variable-length ints: the id, then the level.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, ChamberMenu.Choice> CHOICE = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, ChamberMenu.Choice::id, ByteBufCodecs.VAR_INT, ChamberMenu.Choice::level,
            ChamberMenu.Choice::new);
    public static final StreamCodec<RegistryFriendlyByteBuf, ChamberSelection> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, ChamberSelection::containerId, ByteBufCodecs.VAR_INT,
            ChamberSelection::revision, CHOICE.apply(ByteBufCodecs.list(ChamberMenu.MAX_CHOICES)),
            ChamberSelection::choices, ChamberSelection::new);

    public ChamberSelection {
        // Choices are stored as an immutable copy.
        choices = List.copyOf(choices);
    }

    @Override
    public Type<ChamberSelection> type() {
        return TYPE;
    }

    static void initialize() {
        PayloadTypeRegistry.serverboundPlay().register(TYPE, CODEC);
        ServerPlayNetworking.registerGlobalReceiver(TYPE, (payload, context) -> {
            ServerPlayer player = context.player();
            // A request for a menu that is no longer open is ignored without a reply.
            if (player.containerMenu instanceof ChamberMenu menu
                    && menu.containerId == payload.containerId()) {
                menu.enchant(player, payload.revision(), payload.choices());
            }
        });
    }
}
