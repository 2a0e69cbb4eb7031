/*
 * Block used for every non-controller part; its kind fixes the part's role in the layout. The
 * FORMED state property switches rendering between the block model and invisible. Each part
 * creates a MiningPartBlockEntity, and clicks on the part are forwarded to the controller that
 * entity resolves. A bucket on a coolant part exchanges fluid with the controller's cooling port
 * for that position, and any other click opens the controller's menu.
 */
package pt.renrovel.mining;

import net.fabricmc.fabric.api.transfer.v1.fluid.FluidStorageUtil;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariant;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

import pt.renrovel.crafting.AssemblerBlock;

/** Shared by every non-controller part; hidden while the structure is formed. */
public final class MiningPartBlock extends BaseEntityBlock {
    /**
     * FORMED starts false, so a freshly placed part shows its model until it is claimed as formed.
     */
    public static final BooleanProperty FORMED = BooleanProperty.create("formed");
    public final MiningLayout.Kind kind;

    public MiningPartBlock(MiningLayout.Kind kind, BlockBehaviour.Properties properties) {
        super(properties);
        this.kind = kind;
        registerDefaultState(stateDefinition.any().setValue(FORMED, false));
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FORMED);
    }

    protected RenderShape getRenderShape(BlockState state) {
        return state.getValue(FORMED) ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new MiningPartBlockEntity(pos, state);
    }

    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
                                          BlockPos pos, Player player, InteractionHand hand,
                                          BlockHitResult hit) {
        if (AssemblerBlock.holdsBlock(player)) return InteractionResult.PASS;
        // Non-coolant parts and non-bucket items fall back to useWithoutItem, so they open the
        // controller's menu instead.
        if (kind != MiningLayout.Kind.COOLANT || !(stack.getItem() instanceof BucketItem))
            return InteractionResult.TRY_WITH_EMPTY_HAND;
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        // root() resolves the controller again on each call, returning null if it has been
        // unloaded or removed.
        if (level.getBlockEntity(pos) instanceof MiningPartBlockEntity part && part.root() != null) {
            Storage<FluidVariant> port = part.root().coolingPort(pos);
            // interactWithFluidStorage moves fluid between the held container and the port. It
            // returns false when nothing moves, which leads to FAIL below.
            if (port != null && FluidStorageUtil.interactWithFluidStorage(port, player, hand))
                return InteractionResult.SUCCESS;
        }
        return InteractionResult.FAIL;
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (AssemblerBlock.holdsBlock(player)) return InteractionResult.PASS;
        // SUCCESS is returned even when no controller resolves and no menu opens.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof MiningPartBlockEntity part
                && part.root() != null) player.openMenu(part.root());
        return InteractionResult.SUCCESS;
    }
}
