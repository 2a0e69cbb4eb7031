/*
 * Registers the Library's controller block, its five part blocks, their items, two block entity
 * types and the menu type, all in static field initializers. It then adds the blocks to the
 * redstone creative tab. Initializers run top to bottom, so ROOT and the parts exist before ENTITY
 * and PART_ENTITY name them as valid blocks. block() turns layout kinds into these registered
 * blocks, and initialize() registers the action payload and the tab listener.
 */
package pt.renrovel.library;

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

public final class LibraryBlocks {
    /**
     * Shared by every Library block: strength 5, metal sounds, no occlusion, and pistons cannot
     * push them.
     */
    private static BlockBehaviour.Properties properties(BlockItemId ids) {
        return BlockBehaviour.Properties.of().setId(ids.block())
                .strength(5).sound(SoundType.METAL).noOcclusion().pushReaction(PushReaction.IMMOVEABLE);
    }
    /**
     * Must stay above ENTITY, whose builder takes ROOT as its valid block.
     */
    public static final LibraryBlock ROOT = root();
    public static final LibraryPartBlock CASING = part("library_casing", LibraryLayout.Kind.CASING);
    public static final LibraryPartBlock FRAME = part("library_frame", LibraryLayout.Kind.FRAME);
    public static final LibraryPartBlock GLASS = part("library_glass", LibraryLayout.Kind.GLASS);
    public static final LibraryPartBlock BANK = part("library_bank", LibraryLayout.Kind.BANK);
    public static final LibraryPartBlock PORT = part("library_port", LibraryLayout.Kind.PORT);

    public static final BlockEntityType<LibraryBlockEntity> ENTITY = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE, RenroVel.id("quantum_library"),
            FabricBlockEntityTypeBuilder.create(LibraryBlockEntity::new, ROOT).build());
    /**
     * One entity type is shared by all five part blocks.
     */
    public static final BlockEntityType<LibraryPartBlockEntity> PART_ENTITY = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE, RenroVel.id("library_part"),
            FabricBlockEntityTypeBuilder.create(LibraryPartBlockEntity::new,
                    CASING, FRAME, GLASS, BANK, PORT).build());
    public static final MenuType<LibraryMenu> MENU = Registry.register(BuiltInRegistries.MENU,
            RenroVel.id("quantum_library"), new MenuType<>(LibraryMenu::new, FeatureFlags.DEFAULT_FLAGS));

    private static LibraryBlock root() {
        BlockItemId ids = BlockItemId.create(RenroVel.id("quantum_library"), RenroVel.id("quantum_library"));
        LibraryBlock block = new LibraryBlock(properties(ids));
        Registry.register(BuiltInRegistries.BLOCK, ids.block(), block);
        // Only the controller item stacks to 1; part items use the default stack size.
        Registry.register(BuiltInRegistries.ITEM, ids.item(), new BlockItem(block, new Item.Properties()
                .setId(ids.item()).useBlockDescriptionPrefix().stacksTo(1)));
        return block;
    }

    private static LibraryPartBlock part(String path, LibraryLayout.Kind kind) {
        BlockItemId ids = BlockItemId.create(RenroVel.id(path), RenroVel.id(path));
        LibraryPartBlock block = new LibraryPartBlock(kind, properties(ids));
        Registry.register(BuiltInRegistries.BLOCK, ids.block(), block);
        Registry.register(BuiltInRegistries.ITEM, ids.item(), new BlockItem(block, new Item.Properties()
                .setId(ids.item()).useBlockDescriptionPrefix()));
        return block;
    }

    /**
     * An exhaustive switch over Kind, with AIR mapping to vanilla air; adding a Kind without a
     * case here fails to compile.
     */
    public static Block block(LibraryLayout.Kind kind) {
        return switch (kind) {
            case AIR -> Blocks.AIR;
            case CONTROLLER -> ROOT;
            case CASING -> CASING;
            case FRAME -> FRAME;
            case GLASS -> GLASS;
            case BANK -> BANK;
            case PORT -> PORT;
        };
    }

    public static void initialize() {
        // Referencing this class also runs the static registrations above, before the tab listener
        // is added.
        LibraryActionPayload.register();
        var tab = CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.REDSTONE_BLOCKS);
        tab.register(out -> {
            out.accept(ROOT); out.accept(CASING); out.accept(FRAME);
            out.accept(GLASS); out.accept(BANK); out.accept(PORT);
        });
    }

    private LibraryBlocks() {}
}
