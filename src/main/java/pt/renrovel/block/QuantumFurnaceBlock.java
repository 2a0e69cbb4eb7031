/*
 * Block for the furnace machine, built on the combustion generator block's behaviour and its TIER
 * property. A server-only ticker forwards every tick to QuantumFurnaceBlockEntity.serverTick. A
 * right-click opens the entity's menu on the server when neither hand holds a block item.
 * Pick-block maps TIER to an item, and the comparator reads the entity's signal.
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

public final class QuantumFurnaceBlock extends CombustionGeneratorBlock {
	public QuantumFurnaceBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}

	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return new QuantumFurnaceBlockEntity(pos, state);
	}

	@Override
	public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
		// Clients receive no ticker; createTickerHelper returns one only when the requested type
		// is the registered furnace entity type.
		return level.isClientSide() ? null : createTickerHelper(type, RenroVel.QUANTUM_FURNACE_ENTITY,
				(tickLevel, pos, tickState, entity) -> QuantumFurnaceBlockEntity.serverTick(tickLevel, pos, tickState, entity));
	}

	@Override
	protected ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includePickData) {
		// TIER 2 and 3 give the industrial and advanced items; every other tier value gives the
		// base furnace item.
		Item item = switch (state.getValue(TIER)) {
			case 2 -> RenroVel.INDUSTRIAL_FURNACE;
			case 3 -> RenroVel.ADVANCED_FURNACE;
			default -> RenroVel.QUANTUM_FURNACE.asItem();
		};
		return new ItemStack(item);
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
		// Holding a block item passes so the block can be placed against this one.
		if (player.getMainHandItem().getItem() instanceof BlockItem
				|| player.getOffhandItem().getItem() instanceof BlockItem) {
			return InteractionResult.PASS;
		}
		// The menu opens only on the server, yet SUCCESS below is returned on both sides.
		if (!level.isClientSide() && level.getBlockEntity(pos) instanceof QuantumFurnaceBlockEntity entity) {
			player.openMenu(entity);
		}
		return InteractionResult.SUCCESS;
	}

	@Override
	public int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos, Direction direction) {
		// Gives 0 when no furnace entity is present at the position.
		return level.getBlockEntity(pos) instanceof QuantumFurnaceBlockEntity entity ? entity.comparatorSignal() : 0;
	}
}
