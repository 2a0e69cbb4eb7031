// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_NEIGHBORS = 1, UPDATE_CLIENTS = 2, UPDATE_ALL = 3, UPDATE_SUPPRESS_DROPS = 32;
    private static Map<Block, Item> itemByBlock = Map.of();
    private static int itemsSeen = -1;

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        stateDefinition = builder.create(BlockState::new);
        defaultState = stateDefinition.any();
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {}

    protected final void registerDefaultState(BlockState state) { defaultState = state; }
    public final BlockState defaultBlockState() { return defaultState; }
    public StateDefinition<Block, BlockState> getStateDefinition() { return stateDefinition; }

    public BlockState getStateForPlacement(BlockPlaceContext context) { return defaultBlockState(); }
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {}
    /**
     * Only returns the state; Minecraft's also spawns break particles and sends a block-destroy
     * game event.
     */
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) { return state; }

    /** Pixel units (0 to 16) to a box shape. */
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.box(x1 / 16.0, y1 / 16.0, z1 / 16.0, x2 / 16.0, y2 / 16.0, z2 / 16.0);
    }

    /** The item whose BlockItem registered itself for this block (BlockItem.registerBlocks), or air. */
    @Override public Item asItem() {
        // Minecraft fills its block-to-item map as items register; this stub rebuilds its map by
        // scanning every registered item, and only when the item registry's size differs from the
        // size at the last scan.
        int size = BuiltInRegistries.ITEM.size();
        if (size != itemsSeen) {
            Map<Block, Item> map = new HashMap<>();
            for (Item item : BuiltInRegistries.ITEM) if (item instanceof BlockItem blockItem) blockItem.registerBlocks(map, item);
            itemByBlock = map;
            itemsSeen = size;
        }
        // A block that no BlockItem claimed during the scan gives air.
        return itemByBlock.getOrDefault(this, Items.AIR);
    }

    public Component getName() { return Component.translatable(getDescriptionId()); }

    /** Rolls the block's loot table with its state and block entity; a block without one, or a table that is not there, drops nothing. */
    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, BlockEntity blockEntity) {
        Optional<ResourceKey<LootTable>> key = state.getBlock().getLootTable();
        List<ItemStack> drops = new ArrayList<>();
        if (key.isEmpty()) return drops;
        LootTable table = level.getServer().reloadableRegistries().getLootTable(key.get());
        LootParams params = new LootParams.Builder(level).withParameter(LootContextParams.BLOCK_STATE, state)
                .withParameter(LootContextParams.BLOCK_ENTITY, blockEntity).withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(pos))
                .withParameter(LootContextParams.TOOL, ItemStack.EMPTY).create(LootContextParamSets.BLOCK);
        table.getRandomItems(params, drops::add);
        return drops;
    }

    /** Spawns the drops as item entities at the block's centre (server only). */
    public static void dropResources(BlockState state, LevelAccessor level, BlockPos pos, BlockEntity blockEntity) {
        if (!(level instanceof ServerLevel server)) return;
        for (ItemStack stack : getDrops(state, server, pos, blockEntity)) {
            if (stack.isEmpty()) continue;
            // Placed exactly at the centre, with no random offset, no block-drops game rule check
            // and no after-break effects such as experience, unlike Minecraft's dropResources.
            ItemEntity entity = new ItemEntity(server, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
            entity.setDefaultPickUpDelay();
            server.addFreshEntity(entity);
        }
    }

    @Override public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}"; }
}
