/*
 * Defines one block class for two thermal machines, told apart by a mixer flag that is fixed at
 * construction and exposed through mixer(). It reuses the combustion generator's FACING and ACTIVE
 * properties, places facing the player and ticks only on the server. Using a held item that is not
 * a block hands it to the block entity's interact; if that does nothing, the empty-hand path takes
 * over. When a player who gets no drops breaks a machine that holds contents, the block first
 * spawns its item carrying the entity's components, so the contents are not lost.
 */
package pt.renrovel.fluid;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

import pt.renrovel.block.CombustionGeneratorBlock;
import pt.renrovel.block.MachineBlock;

/** Cryogenic mixer (water into cold cryofluid) or dissipator (hot into cold), chosen by the flag. */
public final class ThermalMachineBlock extends MachineBlock {
    /**
     * The same property objects as the combustion generator, so both blocks store facing and
     * activity with identical values.
     */
    public static final EnumProperty<Direction> FACING = CombustionGeneratorBlock.FACING;
    public static final BooleanProperty ACTIVE = CombustionGeneratorBlock.ACTIVE;
    /**
     * Fixed per block instance; each registered block is always one kind of machine.
     */
    private final boolean mixer;

    public ThermalMachineBlock(boolean mixer, BlockBehaviour.Properties properties) {
        super(properties);
        this.mixer = mixer;
        // Both properties must also be listed in createBlockStateDefinition, or setValue here
        // throws.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(ACTIVE, false));
    }

    public boolean mixer() { return mixer; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ACTIVE);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Opposite of the player's looking direction, so the front faces the player.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ThermalMachineBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The client gets no ticker; tick runs on the server only when the type is
        // ThermalMachines.ENTITY.
        return level.isClientSide() ? null : createTickerHelper(type, ThermalMachines.ENTITY, ThermalMachineBlockEntity::tick);
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hit) {
        // Any block item passes, so the player can place blocks against the machine.
        if (stack.getItem() instanceof BlockItem) return InteractionResult.PASS;
        // Fluid containers fill or empty the tanks; anything else opens the menu.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof ThermalMachineBlockEntity machine
                && machine.interact(player, hand)) return InteractionResult.SUCCESS;
        // Also reached on the client, where interact is never called.
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // A player who prevents drops still gets a machine with contents back, carrying them.
        if (!level.isClientSide() && player.preventsBlockDrops()
                && level.getBlockEntity(pos) instanceof ThermalMachineBlockEntity machine && machine.hasContents()) {
            ItemStack drop = new ItemStack(asItem());
            // Copies the block entity's components onto the stack, so the dropped item carries the
            // stored contents.
            drop.applyComponents(machine.collectComponents());
            ItemEntity item = new ItemEntity(level, pos.getX() + .5, pos.getY() + .5, pos.getZ() + .5, drop);
            // A short default pickup delay, so the item is not collected the moment it spawns.
            item.setDefaultPickUpDelay();
            level.addFreshEntity(item);
        }
        // Runs in every case, so the normal break handling still follows the extra drop.
        return super.playerWillDestroy(level, pos, state, player);
    }
}
