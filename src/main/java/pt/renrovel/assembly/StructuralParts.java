/*
 * Registers four canonical structural blocks, each with a matching item, and one block entity type
 * shared by all four. initialize then maps the older per-machine blocks and items onto these four,
 * so structure checks, the creative tab and inventories treat them as one part. Block aliases and
 * item aliases are filled together, and until initialize runs both are empty and every canonical
 * lookup returns its argument. Server-loaded container block entities are queued on load and
 * migrated by the end-of-tick handler, while online players' inventories are migrated every 20
 * ticks. conform upgrades a legacy block in the world unless another structure's blueprint claims
 * that cell.
 */
package pt.renrovel.assembly;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerBlockEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.object.builder.v1.block.entity.FabricBlockEntityTypeBuilder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.references.BlockItemId;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;

import pt.renrovel.RenroVel;
import pt.renrovel.block.QuantumStorageBlockEntity;
import pt.renrovel.echo.EchoBlocks;
import pt.renrovel.fishing.FishingBlocks;
import pt.renrovel.forestry.ForestryBlocks;
import pt.renrovel.library.LibraryBlocks;
import pt.renrovel.mining.MiningBlocks;
import pt.renrovel.nexus.NexusBlocks;
import pt.renrovel.ranch.RanchBlocks;
import pt.renrovel.stabilizer.StabilizerBlocks;

/**
 * Every frame material is one canonical block; the older per-machine casing, frame, glass and
 * port blocks are aliases of it, and their items are migrated in inventories.
 */
public final class StructuralParts {
    /**
     * Static fields initialize top to bottom, so these four blocks must exist before ENTITY is
     * built from them.
     */
    public static final Block CASING = register("machine_casing");
    public static final Block FRAME = register("machine_frame");
    public static final Block GLASS = register("machine_glass");
    public static final Block PORT = register("machine_port");

    /**
     * One block entity type serves all four canonical blocks.
     */
    public static final BlockEntityType<StructuralPartBlockEntity> ENTITY = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, RenroVel.id("machine_part"), FabricBlockEntityTypeBuilder.create(StructuralPartBlockEntity::new, CASING, FRAME, GLASS, PORT).build());

    /**
     * Insertion order is kept, so aliases() iterates in the order initialize registered the legacy
     * blocks.
     */
    private static final Map<Block, Block> ALIASES = new LinkedHashMap<>();
    /**
     * Keys are compared by reference, which suffices because each registered item is a single
     * instance.
     */
    private static final Map<Item, Item> ITEMS = new IdentityHashMap<>();
    /**
     * Filled by the block entity load event and drained by the server tick, so migration happens
     * after loading rather than during it.
     */
    private static final ArrayDeque<BlockEntity> PENDING = new ArrayDeque<>();

    /**
     * The block and its item get the same id; the block needs the correct tool to drop, resists
     * pistons, and does not occlude neighbours.
     */
    private static Block register(String name) {
        BlockItemId ids = BlockItemId.create(RenroVel.id(name), RenroVel.id(name));
        StructuralPartBlock block = new StructuralPartBlock(BlockBehaviour.Properties.of().setId(ids.block()).strength(5F).requiresCorrectToolForDrops().sound(SoundType.METAL).noOcclusion().pushReaction(PushReaction.IMMOVEABLE));
        Registry.register(BuiltInRegistries.BLOCK, ids.block(), block);
        Registry.register(BuiltInRegistries.ITEM, ids.item(), new BlockItem(block, new Item.Properties().setId(ids.item()).useBlockDescriptionPrefix()));
        return block;
    }

    /**
     * Each legacy block maps to the target block and its item maps to the target item; repeating a
     * source overwrites its earlier entry.
     */
    private static void aliases(Block target, Block... sources) {
        for (Block source : sources) {
            ALIASES.put(source, target);
            ITEMS.put(source.asItem(), target.asItem());
        }
    }

    /**
     * Read-only view over the live map, so it reflects entries added later.
     */
    public static Map<Block, Block> aliases() { return Collections.unmodifiableMap(ALIASES); }

    /** Maps a legacy frame block to its canonical part; other blocks are returned unchanged. */
    public static Block canonical(Block block) { return ALIASES.getOrDefault(block, block); }

    /**
     * Item counterpart of canonical(Block), backed by the item map filled in aliases.
     */
    public static Item canonical(Item item) { return ITEMS.getOrDefault(item, item); }

    /**
     * True only for legacy items; the four canonical items are values, not keys, so they return
     * false.
     */
    public static boolean legacy(ItemStack stack) { return ITEMS.containsKey(stack.getItem()); }

    /**
     * Two different legacy frames match each other and FRAME, because all three resolve to FRAME.
     */
    public static boolean matches(BlockState state, Block expected) {
        return canonical(state.getBlock()) == canonical(expected);
    }

    /**
     * Promotes a legacy frame only where replacing the block cannot destroy state. Cells that
     * belong to another structure's blueprint retain their true block.
     */
    public static BlockState conform(Level level, BlockPos pos, Block expected, BlockPos owner) {
        // Returns the current state untouched on the client, when the block is already the
        // expected one, or when it is not an alias of it.
        BlockState state = level.getBlockState(pos);
        if (level.isClientSide() || state.is(expected) || !matches(state, expected)) return state;
        BlockEntity own = level.getBlockEntity(pos);
        // A null owner means no structure claims this block, so it can be replaced straight away.
        BlockPos existing = AssemblyBlueprint.owner(own);
        if (existing == null || existing.equals(owner)) {
            level.setBlock(pos, expected.defaultBlockState(), Block.UPDATE_ALL);
        } else if (!level.hasChunkAt(existing)) {
            return state;
        } else {
            AssemblyBlueprint blueprint = AssemblyBlueprint.from(existing, level.getBlockState(existing));
            // If the owner's blueprint expects a solid block at this position, that cell belongs
            // to the other structure and keeps its current block.
            if (blueprint != null && blueprint.cells().stream().anyMatch(cell -> cell.pos().equals(pos) && !cell.air())) {
                return state;
            }
            // Reached when the owner has no blueprint or its blueprint leaves this cell empty.
            level.setBlock(pos, expected.defaultBlockState(), Block.UPDATE_ALL);
        }
        // Re-reads the position so the caller sees the state that setBlock actually produced.
        return level.getBlockState(pos);
    }

    /** @return the number of obsolete stacks replaced. */
    public static int migrate(Container inventory) {
        // A container that still has a loot table has not generated its items yet, so it is
        // skipped and reports 0.
        if (inventory instanceof RandomizableContainerBlockEntity loot && loot.getLootTable() != null) return 0;
        int changed = 0;
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            // Null for any item that is not a legacy alias, including empty stacks, so those slots
            // are left alone.
            Item replacement = ITEMS.get(stack.getItem());
            if (replacement == null) continue;
            // The copy keeps the stack's count and components and only swaps the item.
            inventory.setItem(slot, stack.transmuteCopy(replacement));
            changed++;
        }
        // The container is marked changed only when at least one slot was replaced.
        if (changed > 0) inventory.setChanged();
        return changed;
    }

    public static void initialize() {
        // Coolant and water ports also collapse into the single canonical port.
        aliases(PORT, NexusBlocks.PORT, LibraryBlocks.PORT, ForestryBlocks.PORT, MiningBlocks.PORT, MiningBlocks.COOLANT, EchoBlocks.PORT, RanchBlocks.PORT, FishingBlocks.PORT, FishingBlocks.WATER_PORT, StabilizerBlocks.PORT);
        aliases(CASING, RenroVel.CELL_CASING, RenroVel.INFUSION_CASING, RenroVel.DATA_CASING, NexusBlocks.CASING, LibraryBlocks.CASING, ForestryBlocks.CASING, MiningBlocks.CASING, EchoBlocks.CASING);
        aliases(FRAME, StabilizerBlocks.FRAME, NexusBlocks.FRAME, LibraryBlocks.FRAME, ForestryBlocks.FRAME, MiningBlocks.FRAME, EchoBlocks.FRAME);
        aliases(GLASS, StabilizerBlocks.GLASS, NexusBlocks.GLASS, LibraryBlocks.GLASS, ForestryBlocks.GLASS, MiningBlocks.GLASS, EchoBlocks.GLASS);

        // Legacy stacks are removed from both the display list and the search list before the four
        // canonical parts are added.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.REDSTONE_BLOCKS).register(out -> {
            out.getDisplayStacks().removeIf(StructuralParts::legacy);
            out.getSearchTabStacks().removeIf(StructuralParts::legacy);
            out.accept(CASING); out.accept(FRAME); out.accept(GLASS); out.accept(PORT);
        });
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // At most 128 queued entities are migrated per tick; the rest wait for later ticks in
            // arrival order.
            for (int n = 0; n < 128 && !PENDING.isEmpty(); n++) {
                BlockEntity entity = PENDING.removeFirst();
                Level level = entity.getLevel();
                // Skips entities that were removed, whose chunk unloaded, or that no longer occupy
                // their position since they were queued.
                if (level != null && !entity.isRemoved() && level.hasChunkAt(entity.getBlockPos()) && level.getBlockEntity(entity.getBlockPos()) == entity) {
                    migrate((Container) entity);
                }
            }
            // Player inventories are rescanned once every 20 server ticks rather than every tick.
            if (server.getTickCount() % 20 == 0) {
                for (ServerPlayer player : server.getPlayerList().getPlayers()) migrate(player.getInventory());
            }
        });
        ServerBlockEntityEvents.BLOCK_ENTITY_LOAD.register((entity, level) -> {
            // Only these two kinds of block entity are queued; others are never migrated here.
            if (entity instanceof BaseContainerBlockEntity || entity instanceof QuantumStorageBlockEntity) PENDING.addLast(entity);
        });
        // Dropping the queue on stop means entities from a stopped server are never migrated on a
        // later one.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> PENDING.clear());
    }

    private StructuralParts() {}
}
