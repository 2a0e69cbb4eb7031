// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.server.level;

import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** The server side of a player's block and item use; a test driver calls these as the client would. */
public class ServerPlayerGameMode {
    private final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }

    public GameType getGameModeForPlayer() { return gameModeForPlayer; }

    /** Sets the mode and the abilities that follow from it. */
    public boolean changeGameModeForPlayer(GameType mode) {
        if (mode == gameModeForPlayer) return false;
        gameModeForPlayer = mode;
        var abilities = player.getAbilities();
        abilities.instabuild = mode == GameType.CREATIVE;
        // Leaves flying untouched, whereas Minecraft sets it true for spectator and clears it for
        // survival and adventure.
        abilities.mayfly = abilities.invulnerable = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        abilities.mayBuild = mode == GameType.SURVIVAL || mode == GameType.CREATIVE;
        return true;
    }

    /**
     * Breaks the block as the player: Fabric BEFORE (false cancels: CANCELED, no break), the held
     * item's canDestroyBlock (false: no break), the block's playerWillDestroy, removal with drops
     * unless the player prevents drops or lacks the right tool, the held tool's mineBlock, then
     * Fabric AFTER.
     */
    public boolean destroyBlock(BlockPos pos) {
        Level level = player.level();
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return false;
        BlockEntity entity = level.getBlockEntity(pos);
        if (!PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(level, player, pos, state, entity)) {
            PlayerBlockBreakEvents.CANCELED.invoker().onBlockBreakCanceled(level, player, pos, state, entity);
            return false;
        }
        // Checks neither spectator nor adventure mode, whereas Minecraft refuses the break when
        // the player's game mode restricts block actions at pos.
        ItemStack tool = player.getMainHandItem();
        if (!tool.getItem().canDestroyBlock(tool, state, level, pos, player)) return false;
        BlockState broken = state.getBlock().playerWillDestroy(level, pos, state, player);
        boolean drops = !player.preventsBlockDrops() && player.hasCorrectToolForDrops(broken);
        if (!level.destroyBlock(pos, drops, player)) return false;
        if (!player.preventsBlockDrops() && !tool.isEmpty()) tool.getItem().mineBlock(tool, level, broken, pos, player);
        PlayerBlockBreakEvents.AFTER.invoker().afterBlockBreak(level, player, pos, broken, entity);
        return true;
    }

    /** Picks the block at pos (middle click): a creative player gets the block's clone stack in the main hand. */
    public void pickItemFromBlock(BlockPos pos, boolean includeData) {
        Level level = player.level();
        ItemStack stack = level.getBlockState(pos).getCloneItemStack(level, pos, includeData);
        if (!stack.isEmpty() && player.hasInfiniteMaterials()) player.setItemInHand(InteractionHand.MAIN_HAND, stack);
    }

    /**
     * Uses the held stack on a block: Fabric UseBlockCallback, then (unless sneaking with something in
     * hand) the block's useItemOn, and on TRY_WITH_EMPTY_HAND from the main hand its useWithoutItem,
     * then the item's useOn. A player with infinite materials keeps the stack count.
     */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        InteractionResult fabric = UseBlockCallback.EVENT.invoker().interact(player, level, hand, hit);
        if (fabric != InteractionResult.PASS) return fabric;
        // A spectator always gets PASS here, whereas Minecraft opens the block's menu when the
        // block has one.
        if (gameModeForPlayer == GameType.SPECTATOR) return InteractionResult.PASS;
        BlockState state = level.getBlockState(hit.getBlockPos());
        boolean bypass = player.isSecondaryUseActive() && (!player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty());
        if (!bypass) {
            InteractionResult result = state.useItemOn(stack, level, player, hand, hit);
            if (result.consumesAction()) return result;
            if (result == InteractionResult.TRY_WITH_EMPTY_HAND && hand == InteractionHand.MAIN_HAND) {
                result = state.useWithoutItem(level, player, hit);
                if (result.consumesAction()) return result;
            }
        }
        if (stack.isEmpty() || player.getCooldowns().isOnCooldown(stack)) return InteractionResult.PASS;
        int count = stack.getCount();
        InteractionResult result = stack.getItem().useOn(new UseOnContext(level, player, hand, stack, hit));
        if (player.hasInfiniteMaterials()) stack.setCount(count);
        return result;
    }

    /** Uses the held stack in the air (the item's use). */
    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        if (gameModeForPlayer == GameType.SPECTATOR || stack.isEmpty() || player.getCooldowns().isOnCooldown(stack)) return InteractionResult.PASS;
        int count = stack.getCount();
        // The result's transformed stack is never put back in hand, unlike Minecraft, which
        // replaces the held stack with it.
        InteractionResult result = stack.getItem().use(level, player, hand);
        if (player.hasInfiniteMaterials()) stack.setCount(count);
        return result;
    }
}
