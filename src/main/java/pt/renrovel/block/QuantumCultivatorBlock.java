/*
 * Block for the cultivator machine, built on the combustion generator block's behaviour and its
 * TIER property. The server-side ticker hands every tick to
 * QuantumCultivatorBlockEntity.serverTick. A right-click opens that entity's menu on the server
 * unless the player holds a block item. Pick-block and comparator output are both derived from the
 * block's state or its entity.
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

public final class QuantumCultivatorBlock extends CombustionGeneratorBlock {
	public QuantumCultivatorBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}

	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return new QuantumCultivatorBlockEntity(pos, state);
	}

	@Override
	public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
		// Clients get a null ticker, so the entity only ticks on the server; createTickerHelper
		// gives a ticker only when the requested type is the registered cultivator entity type.
		return level.isClientSide() ? null : createTickerHelper(type, RenroVel.QUANTUM_CULTIVATOR_ENTITY,
				(tickLevel, pos, tickState, entity) -> QuantumCultivatorBlockEntity.serverTick(tickLevel, pos, tickState, entity));
	}

	@Override
	protected ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includePickData) {
		// TIER 2 and 3 map to their own items; any other tier value, including 1, falls back to
		// this block's base item.
		Item item = switch (state.getValue(TIER)) {
			case 2 -> RenroVel.INDUSTRIAL_CULTIVATOR;
			case 3 -> RenroVel.ADVANCED_CULTIVATOR;
			default -> RenroVel.QUANTUM_CULTIVATOR.asItem();
		};
		return new ItemStack(item);
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
		// A block item in either hand passes the click on, so the player can place that block
		// against this one instead of opening the menu.
		if (player.getMainHandItem().getItem() instanceof BlockItem || player.getOffhandItem().getItem() instanceof BlockItem) {
			return InteractionResult.PASS;
		}
		if (!level.isClientSide() && level.getBlockEntity(pos) instanceof QuantumCultivatorBlockEntity cultivator) {
			player.openMenu(cultivator);
		}
		// SUCCESS is returned on both sides even though the menu is opened only on the server.
		return InteractionResult.SUCCESS;
	}

	@Override
	public int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos, Direction direction) {
		// Reads 0 when the position holds no cultivator entity.
		return level.getBlockEntity(pos) instanceof QuantumCultivatorBlockEntity cultivator ? cultivator.comparatorSignal() : 0;
	}
}
