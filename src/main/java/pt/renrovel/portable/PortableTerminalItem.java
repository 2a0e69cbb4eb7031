/*
 * A portable terminal item with two uses. Clicking a Quantum Terminal block binds the held stack
 * to that terminal's position and remote identity. Using it in the air asks PortableTerminals to
 * open the bound terminal, on the server only.
 */
package pt.renrovel.portable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

import pt.renrovel.block.QuantumTerminalBlockEntity;

/** Used on a Quantum Terminal it binds to it; used in the air it opens the bound terminal. */
public final class PortableTerminalItem extends Item {
    public PortableTerminalItem(Properties properties) { super(properties); }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        // Any other block passes, so the click goes on to the normal use handling.
        if (!(level.getBlockEntity(context.getClickedPos()) instanceof QuantumTerminalBlockEntity terminal)) return InteractionResult.PASS;
        // Only the server binds; the client still reports SUCCESS.
        if (context.getPlayer() instanceof ServerPlayer player) {
            PortableData.bind(context.getItemInHand(), level, terminal.getBlockPos(), terminal.remoteIdentity());
            // true shows the confirmation on the action bar instead of in chat.
            player.sendSystemMessage(PortableTerminals.text("bound"), true);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // The client does nothing but still returns SUCCESS, so the use is not passed on.
        if (player instanceof ServerPlayer serverPlayer) PortableTerminals.open(serverPlayer, hand);
        return InteractionResult.SUCCESS;
    }
}
