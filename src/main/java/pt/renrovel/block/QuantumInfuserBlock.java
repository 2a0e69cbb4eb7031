/*
 * Infuser block that reuses the combustion generator block's behaviour but creates a
 * QuantumInfuserBlockEntity and ticks it on the server only. A pick-block returns the item
 * matching the block's TIER, an empty-handed use opens the entity's screen on the server, and
 * comparators read the entity's comparatorSignal.
 */
package pt.renrovel.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import pt.renrovel.RenroVel;

public final class QuantumInfuserBlock extends CombustionGeneratorBlock {
    public QuantumInfuserBlock(BlockBehaviour.Properties properties) { super(properties); }
    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new QuantumInfuserBlockEntity(pos, state); }
    @Override public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // On the client no ticker is returned, so the entity runs only on the server.
        return level.isClientSide() ? null : createTickerHelper(type, RenroVel.QUANTUM_INFUSER_ENTITY, (l, p, s, be) -> QuantumInfuserBlockEntity.serverTick(l, p, s, be));
    }

    @Override
    protected ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData) {
        // Tiers 2 and 3 map to their own items; any other tier value gives the base infuser item.
        Item item = switch (state.getValue(TIER)) {
            case 2 -> RenroVel.INDUSTRIAL_INFUSER;
            case 3 -> RenroVel.ADVANCED_INFUSER;
            default -> RenroVel.QUANTUM_INFUSER.asItem();
        };
        return new ItemStack(item);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // If either hand holds a block item, the use passes so that block can be placed instead of
        // opening the screen.
        if (player.getMainHandItem().getItem() instanceof BlockItem || player.getOffhandItem().getItem() instanceof BlockItem) {
            return InteractionResult.PASS;
        }
        // The screen is opened on the server only, while both sides return SUCCESS.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof QuantumInfuserBlockEntity be) be.open(player);
        return InteractionResult.SUCCESS;
    }

    @Override
    public int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos, Direction direction) {
        // A missing or different block entity gives a signal of 0.
        return level.getBlockEntity(pos) instanceof QuantumInfuserBlockEntity be ? be.comparatorSignal() : 0;
    }
}
