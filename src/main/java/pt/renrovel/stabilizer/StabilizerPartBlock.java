/*
 * Defines a structure part block whose state holds a facing, a bound flag and a port kind, with a
 * part block entity that ticks only on the server. When a neighbour changes on the server, it asks
 * the part's controller whether the new neighbour is expected, and drops the formation if not,
 * unless the controller is mid-check. Buckets go to the part entity, and an empty-hand use opens
 * the controller's menu.
 */
package pt.renrovel.stabilizer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

/** A structure part; an unexpected neighbour change invalidates the bound controller's formation. */
public final class StabilizerPartBlock extends BaseEntityBlock {
	public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
	/**
	 * Starts false in the default state.
	 */
	public static final BooleanProperty BOUND = BooleanProperty.create("bound");
	public static final EnumProperty<StabilizerPorts.Kind> PORT_KIND =
			EnumProperty.create("port_kind", StabilizerPorts.Kind.class);
	/**
	 * The layout role this part fills, given at construction.
	 */
	private final StabilizerLayout.Kind kind;

	public StabilizerPartBlock(final StabilizerLayout.Kind kind, final BlockBehaviour.Properties properties) {
		super(properties);
		this.kind = kind;
		registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(BOUND, false)
				.setValue(PORT_KIND, StabilizerPorts.Kind.NONE));
	}

	public StabilizerLayout.Kind kind() {
		return kind;
	}

	@Override
	protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(FACING, BOUND, PORT_KIND);
	}

	@Override
	protected RenderShape getRenderShape(final BlockState state) {
		return RenderShape.MODEL;
	}

	@Override
	public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
		return new StabilizerPartBlockEntity(pos, state);
	}

	@Override
	public <T extends BlockEntity> BlockEntityTicker<T> getTicker(final Level level, final BlockState state,
			final BlockEntityType<T> type) {
		// No ticker on the client, so part ticking runs only server-side.
		return level.isClientSide() ? null : createTickerHelper(type, StabilizerBlocks.PART_ENTITY,
				(tickLevel, tickPos, tickState, entity) -> StabilizerPartBlockEntity.tick(tickLevel, tickPos, tickState, entity));
	}

	@Override
	protected BlockState updateShape(final BlockState state, final LevelReader levelReader,
			final ScheduledTickAccess ticks, final BlockPos pos, final Direction direction,
			final BlockPos neighborPos, final BlockState neighborState, final RandomSource random) {
		if (levelReader instanceof Level world && !world.isClientSide()
				&& world.getBlockEntity(pos) instanceof StabilizerPartBlockEntity part) {
			final StabilizerControllerBlockEntity root = part.controller();
			// Skipped while the controller is checking, so changes made during its own scan do not
			// drop the formation.
			if (root != null && !root.checking() && !StabilizerStructure.expected(root, neighborPos, neighborState)) root.invalidate();
		}
		// The state is always returned unchanged; the method serves only as a neighbour-change
		// hook.
		return state;
	}

	@Override
	protected InteractionResult useItemOn(final ItemStack stack, final BlockState state, final Level level,
			final BlockPos pos, final Player player, final InteractionHand hand, final BlockHitResult hit) {
		// PASS lets the held block's own use, such as placement, go ahead.
		if (StabilizerControllerBlock.holdsBlock(player)) return InteractionResult.PASS;
		if (stack.getItem() instanceof BucketItem) {
			// The client reports success at once, and the server decides the real outcome.
			if (level.isClientSide()) return InteractionResult.SUCCESS;
			if (level.getBlockEntity(pos) instanceof StabilizerPartBlockEntity part && part.interact(player, hand, hit.getDirection()))
				return InteractionResult.SUCCESS;
			// A bucket the part entity does not accept fails instead of falling through to the
			// empty-hand use.
			return InteractionResult.FAIL;
		}
		// Any non-bucket item continues to useWithoutItem.
		return InteractionResult.TRY_WITH_EMPTY_HAND;
	}

	@Override
	protected InteractionResult useWithoutItem(final BlockState state, final Level level, final BlockPos pos, final Player player, final BlockHitResult hit) {
		if (StabilizerControllerBlock.holdsBlock(player)) return InteractionResult.PASS;
		if (!level.isClientSide() && level.getBlockEntity(pos) instanceof StabilizerPartBlockEntity part) {
			final StabilizerControllerBlockEntity root = part.controller();
			// An unbound part opens nothing, yet still reports success.
			if (root != null) player.openMenu(root);
		}
		return InteractionResult.SUCCESS;
	}
}
