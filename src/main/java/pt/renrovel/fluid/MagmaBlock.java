/*
 * Machine block for magma, built on the combustion generator block, with its default tier set to
 * 3. The block holds no state of its own and hands every action to its MagmaBlockEntity. On the
 * server it ticks the entity, lets a bucket fill or drain the entity's fluid port, and opens the
 * entity's menu on an empty-hand click. It also reports the entity's comparator signal, and when a
 * player who prevents drops breaks it while it still holds contents, it drops itself as an item.
 */
package pt.renrovel.fluid;

import net.fabricmc.fabric.api.transfer.v1.fluid.FluidStorageUtil;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BucketItem;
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

import pt.renrovel.block.CombustionGeneratorBlock;

/** Magma machine block; its fluid contents live in {@link MagmaBlockEntity}. */
public final class MagmaBlock extends CombustionGeneratorBlock {
    public MagmaBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(TIER, 3));
    }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new MagmaBlockEntity(pos, state); }

    @Override public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // On the client there is no ticker. On the server, createTickerHelper gives null unless
        // the block entity type is MagmaMachines.ENTITY.
        return level.isClientSide() ? null : createTickerHelper(type, MagmaMachines.ENTITY, (tickLevel, pos, blockState, blockEntity) -> MagmaBlockEntity.tick(tickLevel, pos, blockState, blockEntity));
    }

    /**
     * The picked item is the bare block, with none of the entity's components.
     */
    @Override protected ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeBlock) { return new ItemStack(asItem()); }

    @Override protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // A held block item passes so the player can place it against this block.
        if (stack.getItem() instanceof BlockItem) return InteractionResult.PASS;
        if (!stack.is(Items.BUCKET) && !(stack.getItem() instanceof BucketItem)) return InteractionResult.TRY_WITH_EMPTY_HAND;
        // The client reports success at once. Only the server moves fluid, and it fails when no
        // entity is present or nothing was exchanged.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        return level.getBlockEntity(pos) instanceof MagmaBlockEntity entity && FluidStorageUtil.interactWithFluidStorage(entity.port(), player, hand) ? InteractionResult.SUCCESS : InteractionResult.FAIL;
    }

    @Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // If either hand holds a block item, the menu stays closed.
        if (player.getMainHandItem().getItem() instanceof BlockItem || player.getOffhandItem().getItem() instanceof BlockItem) return InteractionResult.PASS;
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof MagmaBlockEntity entity) player.openMenu(entity);
        return InteractionResult.SUCCESS;
    }

    @Override public int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos, Direction direction) {
        return level.getBlockEntity(pos) instanceof MagmaBlockEntity entity ? entity.signal() : 0;
    }

    @Override public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // The block drops itself as an item only for a player who prevents drops, and only when
        // the entity still holds something, so the contents survive in the item's components.
        if (!level.isClientSide() && player.preventsBlockDrops() && level.getBlockEntity(pos) instanceof MagmaBlockEntity entity && entity.hasContents()) {
            ItemStack drop = new ItemStack(asItem());
            drop.applyComponents(entity.collectComponents());
            ItemEntity item = new ItemEntity(level, pos.getX() + .5, pos.getY() + .5, pos.getZ() + .5, drop);
            item.setDefaultPickUpDelay();
            level.addFreshEntity(item);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }
}
