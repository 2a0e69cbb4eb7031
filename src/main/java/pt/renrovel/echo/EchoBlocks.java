/*
 * Registers the echo machine's blocks, items, block entity types and menu type while the class
 * initializes, and maps layout kinds to the registered blocks. Static fields run in textual order,
 * so the controller and all six part blocks exist before the two block entity types that name them
 * as valid blocks. Calling initialize() loads this class, which triggers those registrations. It
 * then sets up the sample item through EchoSampleItem and adds the seven blocks to the redstone
 * creative tab.
 */
package pt.renrovel.echo;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.object.builder.v1.block.entity.FabricBlockEntityTypeBuilder;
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

public final class EchoBlocks {
    /**
     * Shared settings for the controller and every part. Each call is keyed by that block's id and
     * sets strength 5 and drops only with the correct tool. It also sets no occlusion and
     * immovable by pistons.
     */
    private static BlockBehaviour.Properties properties(BlockItemId keys) {
        return BlockBehaviour.Properties.of()
                .setId(keys.block())
                .strength(5f)
                .requiresCorrectToolForDrops()
                .sound(SoundType.METAL)
                .noOcclusion()
                .pushReaction(PushReaction.IMMOVEABLE);
    }

    /**
     * ENTITY reads this field in its own initializer, so this declaration must stay above it.
     */
    public static final EchoBlock ROOT = root();
    public static final EchoPartBlock CASING = part("echo_casing", EchoLayout.Kind.CASING);
    public static final EchoPartBlock FRAME = part("echo_frame", EchoLayout.Kind.FRAME);
    public static final EchoPartBlock GLASS = part("echo_glass", EchoLayout.Kind.GLASS);
    public static final EchoPartBlock COIL = part("echo_coil", EchoLayout.Kind.COIL);
    public static final EchoPartBlock PORT = part("echo_port", EchoLayout.Kind.PORT);
    public static final EchoPartBlock EMITTER = part("echo_emitter", EchoLayout.Kind.EMITTER);

    /**
     * The controller's block entity type uses the same quantum_echo_chamber id as the controller
     * block and the menu type, but each sits in a separate registry.
     */
    public static final BlockEntityType<EchoBlockEntity> ENTITY = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE,
            RenroVel.id("quantum_echo_chamber"),
            FabricBlockEntityTypeBuilder.create(EchoBlockEntity::new, ROOT).build());

    /**
     * One block entity type serves all six part blocks, so any of them may carry an
     * EchoPartBlockEntity.
     */
    public static final BlockEntityType<EchoPartBlockEntity> PART_ENTITY = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE,
            RenroVel.id("echo_part"),
            FabricBlockEntityTypeBuilder.create(
                            EchoPartBlockEntity::new,
                            CASING,
                            FRAME,
                            GLASS,
                            COIL,
                            PORT,
                            EMITTER)
                    .build());

    public static final MenuType<EchoMenu> MENU = Registry.register(
            BuiltInRegistries.MENU,
            RenroVel.id("quantum_echo_chamber"),
            new MenuType<>(EchoMenu::new, FeatureFlags.DEFAULT_FLAGS));

    private static EchoBlock root() {
        // Block and item share one id, so the item is the placeable form of the block.
        BlockItemId keys = BlockItemId.create(RenroVel.id("quantum_echo_chamber"), RenroVel.id("quantum_echo_chamber"));
        EchoBlock block = new EchoBlock(properties(keys));
        Registry.register(BuiltInRegistries.BLOCK, keys.block(), block);
        // The controller item stacks to 1, while part items keep the default stack size.
        Registry.register(
                BuiltInRegistries.ITEM,
                keys.item(),
                new BlockItem(block, new Item.Properties().setId(keys.item()).useBlockDescriptionPrefix().stacksTo(1)));
        return block;
    }

    private static EchoPartBlock part(String path, EchoLayout.Kind kind) {
        BlockItemId keys = BlockItemId.create(RenroVel.id(path), RenroVel.id(path));
        // Coils and emitters give light level 12 and every other part gives 0. The kind is passed
        // to the block as well.
        EchoPartBlock block = new EchoPartBlock(
                kind,
                properties(keys).lightLevel(state -> kind == EchoLayout.Kind.COIL || kind == EchoLayout.Kind.EMITTER ? 12 : 0));
        Registry.register(BuiltInRegistries.BLOCK, keys.block(), block);
        Registry.register(
                BuiltInRegistries.ITEM,
                keys.item(),
                new BlockItem(block, new Item.Properties().setId(keys.item()).useBlockDescriptionPrefix()));
        return block;
    }

    /**
     * Resolves the block a layout kind expects: CONTROLLER gives the controller block and AIR
     * gives plain air. The switch expression has no default, so adding a Kind constant will not
     * compile until a case is added here.
     */
    public static Block block(EchoLayout.Kind kind) {
        return switch (kind) {
            case AIR -> Blocks.AIR;
            case CONTROLLER -> ROOT;
            case CASING -> CASING;
            case FRAME -> FRAME;
            case GLASS -> GLASS;
            case COIL -> COIL;
            case PORT -> PORT;
            case EMITTER -> EMITTER;
        };
    }

    public static void initialize() {
        EchoSampleItem.initialize();
        // The listener appends the controller first and then the six parts, in this order within
        // the tab.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.REDSTONE_BLOCKS).register(
                output -> {
                    output.accept(ROOT);
                    output.accept(CASING);
                    output.accept(FRAME);
                    output.accept(GLASS);
                    output.accept(COIL);
                    output.accept(PORT);
                    output.accept(EMITTER);
                });
    }

    private EchoBlocks() {
    }
}
