/*
 * Resonator block that reuses the combustion generator block but creates a
 * QuantumResonatorBlockEntity, ticks it on the server only and maps the block's TIER to the
 * matching pick-block item. Using an amethyst shard on it feeds one shard into the entity's fuel
 * queue and shows the core's stored energy, capacity, queued fuel and remaining burn ticks as an
 * overlay message. When the queue takes nothing, a fuel-full message is shown instead and the
 * shard is kept.
 */
package pt.renrovel.block;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import pt.renrovel.RenroVel;
import pt.renrovel.energy.ResonatorCore;

public final class QuantumResonatorBlock extends CombustionGeneratorBlock {
    public QuantumResonatorBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new QuantumResonatorBlockEntity(pos, state);
    }

    @Override public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return level.isClientSide() ? null : createTickerHelper(type, RenroVel.QUANTUM_RESONATOR_ENTITY, (l, p, s, be) -> QuantumResonatorBlockEntity.serverTick(l, p, s, be));
    }

    @Override
    protected ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData) {
        // Tiers 2 and 3 map to their own items; any other tier value gives the base resonator
        // item.
        Item item = switch (state.getValue(TIER)) {
            case 2 -> RenroVel.INDUSTRIAL_RESONATOR;
            case 3 -> RenroVel.ADVANCED_RESONATOR;
            default -> RenroVel.QUANTUM_RESONATOR.asItem();
        };
        return new ItemStack(item);
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hit) {
        // Any item other than an amethyst shard gets the parent block's handling.
        if (!stack.is(Items.AMETHYST_SHARD)) return super.useItemOn(stack, state, level, pos, player, hand, hit);
        // The used stack is a shard, so this passes only when a block item is held in either hand,
        // leaving it to be placed.
        if (player.getMainHandItem().getItem() instanceof BlockItem || player.getOffhandItem().getItem() instanceof BlockItem) {
            return InteractionResult.PASS;
        }
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof QuantumResonatorBlockEntity be) {
            // Fuel goes in one shard per use; a result of 0 means the queue refused it.
            int accepted = be.insertFuel(1);
            if (accepted > 0) {
                // Players with infinite materials keep their shard.
                if (!player.hasInfiniteMaterials()) stack.shrink(1);
                ResonatorCore core = be.core();
                player.sendOverlayMessage(Component.translatable("message.renrovel.resonator.status",
                        core.energy().stored(), core.energy().capacity(), core.queuedFuel(), core.burnTicksRemaining()));
            } else {
                player.sendOverlayMessage(Component.translatable("message.renrovel.resonator.fuel_full"));
            }
        }
        // SUCCESS is returned on both sides even when the fuel was refused.
        return InteractionResult.SUCCESS;
    }
}
