/*
 * Registers the stabilizer's controller block, five part blocks, their block items, two block
 * entity types, a menu type and a cartridge item as static fields, which run in declaration order
 * the first time the class is touched. initialize() then wires runtime behaviour: it sets up the
 * component items, loads StabilizerSafety, adds a per-level end-of-tick hazard hook, exposes fluid
 * storage on part entities, vetoes breaking a locked controller and fills the creative tab.
 * block(Kind) maps a layout kind back to its registered block.
 */
package pt.renrovel.stabilizer;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.object.builder.v1.block.entity.FabricBlockEntityTypeBuilder;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidStorage;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.references.BlockItemId;
import net.minecraft.resources.ResourceKey;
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

public final class StabilizerBlocks {
    private StabilizerBlocks() {
    }

    /**
     * Static fields initialise top to bottom, so these blocks exist before CONTROLLER_ENTITY and
     * PART_ENTITY pass them to the builders; declared below those fields, the builders would
     * receive null.
     */
    public static final StabilizerControllerBlock CONTROLLER = controller();
    public static final StabilizerPartBlock FRAME = part("stabilizer_frame", StabilizerLayout.Kind.FRAME);
    public static final StabilizerPartBlock COIL = part("stabilizer_coil", StabilizerLayout.Kind.COIL);
    public static final StabilizerPartBlock GLASS = part("containment_glass", StabilizerLayout.Kind.GLASS);
    public static final StabilizerPartBlock ACTUATOR = part("stabilizer_actuator", StabilizerLayout.Kind.ACTUATOR);
    public static final StabilizerPartBlock PORT = part("stabilizer_port", StabilizerLayout.Kind.PORT);

    public static final BlockEntityType<StabilizerControllerBlockEntity> CONTROLLER_ENTITY = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE, RenroVel.id("quantum_stabilizer"),
            FabricBlockEntityTypeBuilder.create(StabilizerControllerBlockEntity::new, CONTROLLER).build());

    /**
     * One block entity type is shared by all five part blocks, so every part position gets a
     * StabilizerPartBlockEntity whatever its kind.
     */
    public static final BlockEntityType<StabilizerPartBlockEntity> PART_ENTITY = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE, RenroVel.id("stabilizer_part"),
            FabricBlockEntityTypeBuilder.create(StabilizerPartBlockEntity::new,
                    FRAME, COIL, GLASS, ACTUATOR, PORT).build());

    /**
     * The menu reuses the controller's quantum_stabilizer id; ids only have to be unique within
     * one registry.
     */
    public static final MenuType<StabilizerMenu> MENU = Registry.register(BuiltInRegistries.MENU,
            RenroVel.id("quantum_stabilizer"), new MenuType<>(StabilizerMenu::new, FeatureFlags.DEFAULT_FLAGS));

    public static final Item SUPPRESSION_CARTRIDGE = cartridge();

    /**
     * The cartridge is a plain item limited to a stack size of one.
     */
    private static Item cartridge() {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, RenroVel.id("suppression_cartridge"));
        return Registry.register(BuiltInRegistries.ITEM, key,
                new Item(new Item.Properties().setId(key).stacksTo(1)));
    }

    /**
     * Common properties for every stabilizer block: hardness 5, metal sounds, and noOcclusion so
     * faces next to these blocks are still drawn. IMMOVEABLE stops pistons from moving any piece
     * of the structure. The block key goes in through setId here, before the Block constructor
     * reads these properties.
     */
    private static BlockBehaviour.Properties properties(BlockItemId keys) {
        return BlockBehaviour.Properties.of().setId(keys.block())
                .strength(5.0F).sound(SoundType.METAL).noOcclusion()
                .pushReaction(PushReaction.IMMOVEABLE);
    }

    /**
     * The controller block and its item share one id. Its item stacks to one and refuses to go
     * inside container items, such as the stack with contents that playerWillDestroy in the block
     * class drops.
     */
    private static StabilizerControllerBlock controller() {
        BlockItemId keys = BlockItemId.create(RenroVel.id("quantum_stabilizer"),
                RenroVel.id("quantum_stabilizer"));
        StabilizerControllerBlock block = new StabilizerControllerBlock(properties(keys));
        Registry.register(BuiltInRegistries.BLOCK, keys.block(), block);
        Registry.register(BuiltInRegistries.ITEM, keys.item(),
                new BlockItem(block, new Item.Properties().setId(keys.item())
                        .useBlockDescriptionPrefix().stacksTo(1)) {
                    @Override
                    public boolean canFitInsideContainerItems() {
                        return false;
                    }
                });
        return block;
    }

    /**
     * Builds a part the same way as the controller, but with the default stack size and no
     * container restriction. The kind is handed to the block so it knows its role in the layout.
     */
    private static StabilizerPartBlock part(String name, StabilizerLayout.Kind kind) {
        BlockItemId keys = BlockItemId.create(RenroVel.id(name), RenroVel.id(name));
        StabilizerPartBlock block = new StabilizerPartBlock(kind, properties(keys));
        Registry.register(BuiltInRegistries.BLOCK, keys.block(), block);
        Registry.register(BuiltInRegistries.ITEM, keys.item(),
                new BlockItem(block, new Item.Properties().setId(keys.item())
                        .useBlockDescriptionPrefix()));
        return block;
    }

    /**
     * The switch has no default, so adding a Kind constant without a case here fails to compile.
     * For example, block(Kind.COIL) returns COIL, and AIR gives vanilla air so a layout can mark
     * an empty cell.
     */
    public static Block block(StabilizerLayout.Kind kind) {
        return switch (kind) {
            case CONTROLLER -> CONTROLLER;
            case FRAME -> FRAME;
            case COIL -> COIL;
            case GLASS -> GLASS;
            case ACTUATOR -> ACTUATOR;
            case PORT -> PORT;
            case AIR -> Blocks.AIR;
        };
    }

    public static void initialize() {
        StabilizerComponents.initialize();
        StabilizerSafety.load();

        ServerTickEvents.END_LEVEL_TICK.register(StabilizerHazards::tick);

        // For each queried side, the fluid lookup asks the part entity's port(side) for its
        // storage.
        FluidStorage.SIDED.registerForBlockEntity((part, side) -> part.port(side), PART_ENTITY);

        // Mining the controller is refused while its reactor is locked.
        PlayerBlockBreakEvents.BEFORE.register((level, player, pos, state, entity) -> {
            // Returning false cancels the break on the server. getDestroyProgress in the
            // controller block separately keeps normal mining progress at zero.
            if (entity instanceof StabilizerControllerBlockEntity root && root.reactor().locked()) {
                player.sendOverlayMessage(Component.translatable("gui.renrovel.stabilizer.mining_locked"));
                return false;
            }
            return true;
        });

        // All six stabilizer blocks and the cartridge are appended to the redstone blocks tab.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.REDSTONE_BLOCKS).register(out -> {
            out.accept(CONTROLLER);
            out.accept(FRAME);
            out.accept(COIL);
            out.accept(GLASS);
            out.accept(ACTUATOR);
            out.accept(PORT);
            out.accept(SUPPRESSION_CARTRIDGE);
        });
    }
}
