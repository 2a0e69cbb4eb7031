/*
 * Upper half of an advanced generator, storing its facing, active flag, resonance flag and a 0 to
 * 7 module mask. It keeps no inventory of its own: comparator output, menu opening and amethyst
 * use are passed to the base found through AdvancedGeneratorStructure.base. When the block below
 * stops forming a valid pair, the top turns into air, and its server-only ticker runs the top
 * block entity.
 */
package pt.renrovel.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

import pt.renrovel.RenroVel;

/** Upper half of an advanced generator; menus, comparators and amethyst use go to the base below. */
public final class AdvancedGeneratorTopBlock extends BaseEntityBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");
    public static final BooleanProperty RESONANCE = BooleanProperty.create("resonance");
    /**
     * The 0 to 7 range matches the three bits produced by AdvancedGeneratorStructure.moduleMask.
     */
    public static final IntegerProperty MODULES = IntegerProperty.create("modules", 0, 7);

    public AdvancedGeneratorTopBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A newly placed top faces north and is idle, non-resonant and without modules until its
        // properties are set.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(ACTIVE, false)
                .setValue(RESONANCE, false).setValue(MODULES, 0));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ACTIVE, MODULES, RESONANCE);
    }

    @Override protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is expressed as the rotation the mirror applies to the current facing.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override protected ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData) {
        // Pick-block gives the item of the whole advanced machine, chosen by the resonance flag.
        return new ItemStack(state.getValue(RESONANCE) ? RenroVel.ADVANCED_RESONATOR
                : RenroVel.ADVANCED_COMBUSTION_GENERATOR);
    }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new AdvancedGeneratorTopBlockEntity(pos, state);
    }

    @Override protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    @Override public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker on the client; on the server the entity's static tick runs only for the
        // matching block entity type.
        return level.isClientSide() ? null : createTickerHelper(type, RenroVel.ADVANCED_GENERATOR_TOP_ENTITY,
                (tickLevel, tickPos, tickState, entity) -> AdvancedGeneratorTopBlockEntity.serverTick(tickLevel, tickPos, tickState, entity));
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks,
                                     BlockPos pos, Direction side, BlockPos neighbourPos,
                                     BlockState neighbour, RandomSource random) {
        // When the block below changes and no longer matches this top, the top becomes air, so
        // breaking or changing the base removes the top as well.
        return side == Direction.DOWN && !AdvancedGeneratorStructure.matches(neighbour, state)
                ? Blocks.AIR.defaultBlockState() : super.updateShape(state, level, ticks, pos, side, neighbourPos, neighbour, random);
    }

    @Override public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // The breaking player is recorded on the server while the top block entity still exists.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof AdvancedGeneratorTopBlockEntity top) top.recordPlayerBreak(player);
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override public boolean hasAnalogOutputSignal(BlockState state) { return true; }

    @Override
    public int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos, Direction side) {
        // Reads 0 when the base is missing or unloaded.
        var base = AdvancedGeneratorStructure.base(level, pos);
        return base == null ? 0 : base.comparatorSignal();
    }

    /**
     * A block item in either hand counts, so the player can place blocks against the top.
     */
    private static boolean holdsBlock(Player player) {
        return player.getMainHandItem().getItem() instanceof BlockItem || player.getOffhandItem().getItem() instanceof BlockItem;
    }

    @Override protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                                    Player player, InteractionHand hand, BlockHitResult hit) {
        // Amethyst on a resonant top is replayed on the base, with the hit moved to the base
        // position but keeping the original hit point and face.
        if (state.getValue(RESONANCE) && stack.is(Items.AMETHYST_SHARD)) {
            var base = AdvancedGeneratorStructure.base(level, pos);
            if (base != null) return base.getBlockState().useItemOn(stack, level, player, hand,
                    new BlockHitResult(hit.getLocation(), hit.getDirection(), base.getBlockPos(), hit.isInside()));
        }
        // PASS lets conversion kits and held blocks run their own item use, while anything else
        // goes on to useWithoutItem.
        return stack.is(RenroVel.ADVANCED_CONVERSION_KIT) || stack.is(RenroVel.INDUSTRIAL_CONVERSION_KIT)
                || holdsBlock(player) ? InteractionResult.PASS : InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    @Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Passing here keeps block placement working when the block is in the other hand.
        if (holdsBlock(player)) return InteractionResult.PASS;
        if (!level.isClientSide()) {
            var base = AdvancedGeneratorStructure.base(level, pos);
            // The menu is opened only on the server; both sides return SUCCESS.
            if (base != null) player.openMenu(base);
        }
        return InteractionResult.SUCCESS;
    }
}
