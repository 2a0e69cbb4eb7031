/*
 * Creates and registers every mining block with its block item, plus the two block entity types
 * and the menu type, all in static field initialisers. Field order matters: ROOT and the six part
 * blocks are built before ENTITY and PART_ENTITY refer to them. block maps a layout Kind to the
 * block placed for that cell. initialize wires the part entities' fluid storage to their
 * controller's cooling port and adds all blocks to the redstone creative tab.
 */
package pt.renrovel.mining;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.object.builder.v1.block.entity.FabricBlockEntityTypeBuilder;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidStorage;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.references.BlockItemId;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.PushReaction;

import pt.renrovel.RenroVel;

/** Registers the mining multiblock's blocks, block entities and menu. */
public final class MiningBlocks {
    /**
     * setId binds the properties to the block's registry key. Every mining block gets hardness 5,
     * needs the correct tool, uses metal sounds, has no occlusion and cannot be pushed by pistons.
     */
    private static BlockBehaviour.Properties properties(BlockItemId id) {
        return BlockBehaviour.Properties.of().setId(id.block()).strength(5f).requiresCorrectToolForDrops()
                .sound(SoundType.METAL).noOcclusion().pushReaction(PushReaction.IMMOVEABLE);
    }
    /**
     * Static initialisers run top to bottom, so each of these registers its block and item before
     * the entity types below reference them.
     */
    public static final MiningBlock ROOT = root();
    public static final MiningPartBlock CASING = part("mining_casing", MiningLayout.Kind.CASING);
    public static final MiningPartBlock FRAME = part("mining_frame", MiningLayout.Kind.FRAME);
    public static final MiningPartBlock GLASS = part("mining_glass", MiningLayout.Kind.GLASS);
    /** Emits light level 15. */
    public static final MiningPartBlock COIL = part("mining_coil", MiningLayout.Kind.COIL);
    public static final MiningPartBlock PORT = part("mining_port", MiningLayout.Kind.PORT);
    public static final MiningPartBlock COOLANT = part("mining_coolant_port", MiningLayout.Kind.COOLANT);

    /**
     * This controller entity type is valid only on ROOT. It reuses the id quantum_mining, which
     * also names the controller block and the menu, but each lives in a different registry.
     */
    public static final BlockEntityType<MiningBlockEntity> ENTITY = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE, RenroVel.id("quantum_mining"),
            FabricBlockEntityTypeBuilder.create(MiningBlockEntity::new, ROOT).build());
    /**
     * One entity type serves all six part blocks, so every part holds a MiningPartBlockEntity
     * whatever its kind.
     */
    public static final BlockEntityType<MiningPartBlockEntity> PART_ENTITY = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE, RenroVel.id("mining_part"),
            FabricBlockEntityTypeBuilder.create(MiningPartBlockEntity::new,
                    CASING, FRAME, GLASS, COIL, PORT, COOLANT).build());
    public static final MenuType<MiningMenu> MENU = Registry.register(BuiltInRegistries.MENU,
            RenroVel.id("quantum_mining"), new MenuType<>(MiningMenu::new, FeatureFlags.DEFAULT_FLAGS));

    private MiningBlocks() {}

    /**
     * The block and its item share one id, and the controller item stacks to 1, unlike the part
     * items.
     */
    private static MiningBlock root() {
        BlockItemId id = BlockItemId.create(RenroVel.id("quantum_mining"),
                RenroVel.id("quantum_mining"));
        MiningBlock block = new MiningBlock(properties(id));
        Registry.register(BuiltInRegistries.BLOCK, id.block(), block);
        Registry.register(BuiltInRegistries.ITEM, id.item(), new BlockItem(block,
                new Item.Properties().setId(id.item()).useBlockDescriptionPrefix().stacksTo(1)));
        return block;
    }

    private static MiningPartBlock part(String name, MiningLayout.Kind kind) {
        BlockItemId id = BlockItemId.create(RenroVel.id(name), RenroVel.id(name));
        // The light function ignores the state: a COIL part always emits 15 and every other kind
        // emits 0.
        MiningPartBlock block = new MiningPartBlock(kind,
                properties(id).lightLevel(state -> kind == MiningLayout.Kind.COIL ? 15 : 0));
        Registry.register(BuiltInRegistries.BLOCK, id.block(), block);
        Registry.register(BuiltInRegistries.ITEM, id.item(), new BlockItem(block,
                new Item.Properties().setId(id.item()).useBlockDescriptionPrefix()));
        return block;
    }

    /**
     * The switch is exhaustive over Kind, so adding a Kind without a case here stops compilation.
     * AIR maps to vanilla air.
     */
    public static Block block(MiningLayout.Kind kind) {
        return switch (kind) {
            case AIR -> Blocks.AIR; case CONTROLLER -> ROOT; case CASING -> CASING;
            case FRAME -> FRAME; case GLASS -> GLASS; case COIL -> COIL;
            case PORT -> PORT; case COOLANT -> COOLANT;
        };
    }

    public static void initialize() {
        // A part answers a fluid lookup by asking its controller for the cooling port at the
        // part's own position, and it ignores side. If no live controller resolves, the lookup
        // gets null, meaning no storage.
        FluidStorage.SIDED.registerForBlockEntity((part, side) -> {
            MiningBlockEntity root = part.root();
            return root == null ? null : root.coolingPort(part.getBlockPos());
        }, PART_ENTITY);
        // Adds the controller and the six parts to the redstone blocks tab.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.REDSTONE_BLOCKS).register(out -> {
            out.accept(ROOT);
            out.accept(CASING); out.accept(FRAME); out.accept(GLASS);
            out.accept(COIL); out.accept(PORT); out.accept(COOLANT);
        });
    }
}
