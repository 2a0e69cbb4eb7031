/*
 * Registers the forestry controller block, five shell part blocks, their block items, two block
 * entity types and the menu type while this class is initialized, and maps each layout cell kind
 * to the block the structure expects there. Static fields initialize top to bottom, so the blocks
 * exist before the entity types that list them, and MENU exists before any ForestryMenu
 * constructor reads it. Calling initialize() forces that initialization, then adds the six blocks
 * to the redstone creative tab.
 */
package pt.renrovel.forestry;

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

/** Quantum Forestry controller + passive structure blocks. */
public final class ForestryBlocks {
    /**
     * Shared settings for every forestry block: strength 5, metal sound, no occlusion of
     * neighbouring faces, and immovable by pistons. The id from the BlockItemId is set on the
     * properties before the block is built from them.
     */
    private static BlockBehaviour.Properties properties(BlockItemId id) {
        return BlockBehaviour.Properties.of().setId(id.block())
                .strength(5F).sound(SoundType.METAL).noOcclusion()
                .pushReaction(PushReaction.IMMOVEABLE);
    }

    /**
     * The controller uses one id, "quantum_forestry", for both block and item, and its item stacks
     * only to 1.
     */
    private static ForestryBlock root() {
        BlockItemId id = BlockItemId.create(RenroVel.id("quantum_forestry"), RenroVel.id("quantum_forestry"));
        ForestryBlock block = new ForestryBlock(properties(id));
        Registry.register(BuiltInRegistries.BLOCK, id.block(), block);
        Registry.register(BuiltInRegistries.ITEM, id.item(),
                new BlockItem(block, new Item.Properties().setId(id.item()).useBlockDescriptionPrefix().stacksTo(1)));
        return block;
    }

    /**
     * Part items stack normally. The light function ignores the state, so a DRIVE part always
     * glows at level 15 and every other kind gives no light.
     */
    private static ForestryPartBlock part(String path, ForestryLayout.Kind kind) {
        BlockItemId id = BlockItemId.create(RenroVel.id(path), RenroVel.id(path));
        ForestryPartBlock block = new ForestryPartBlock(kind,
                properties(id).lightLevel(state -> kind == ForestryLayout.Kind.DRIVE ? 15 : 0));
        Registry.register(BuiltInRegistries.BLOCK, id.block(), block);
        Registry.register(BuiltInRegistries.ITEM, id.item(),
                new BlockItem(block, new Item.Properties().setId(id.item()).useBlockDescriptionPrefix()));
        return block;
    }

    /**
     * The part blocks must be assigned before PART_ENTITY below, which passes them to the builder
     * and would otherwise see nulls.
     */
    public static final ForestryBlock ROOT = root();
    public static final ForestryPartBlock CASING = part("forestry_casing", ForestryLayout.Kind.CASING);
    public static final ForestryPartBlock FRAME = part("forestry_frame", ForestryLayout.Kind.FRAME);
    public static final ForestryPartBlock GLASS = part("forestry_glass", ForestryLayout.Kind.GLASS);
    public static final ForestryPartBlock DRIVE = part("forestry_drive", ForestryLayout.Kind.DRIVE);
    public static final ForestryPartBlock PORT = part("forestry_port", ForestryLayout.Kind.PORT);

    /**
     * The controller entity type is bound only to ROOT and shares its "quantum_forestry" id.
     */
    public static final BlockEntityType<ForestryBlockEntity> ENTITY =
            Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
                    RenroVel.id("quantum_forestry"),
                    FabricBlockEntityTypeBuilder.create(ForestryBlockEntity::new, ROOT).build());
    /**
     * One entity type serves all five part blocks, so each part, whatever its kind, gets a
     * ForestryPartBlockEntity.
     */
    public static final BlockEntityType<ForestryPartBlockEntity> PART_ENTITY =
            Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
                    RenroVel.id("forestry_part"),
                    FabricBlockEntityTypeBuilder.create(ForestryPartBlockEntity::new,
                            CASING, FRAME, GLASS, DRIVE, PORT).build());
    /**
     * The factory is the two-argument ForestryMenu constructor, which has no controller and relies
     * on server sync for its contents.
     */
    public static final MenuType<ForestryMenu> MENU =
            Registry.register(BuiltInRegistries.MENU, RenroVel.id("quantum_forestry"),
                    new MenuType<>(ForestryMenu::new, FeatureFlags.DEFAULT_FLAGS));

    /** Block expected at each layout cell kind. */
    public static Block block(ForestryLayout.Kind kind) {
        // WORK cells must be air and SOIL cells plain dirt. The switch has no default, so a new
        // Kind without a case here fails to compile.
        return switch (kind) {
            case WORK -> Blocks.AIR;
            case SOIL -> Blocks.DIRT;
            case CONTROLLER -> ROOT;
            case CASING -> CASING;
            case FRAME -> FRAME;
            case GLASS -> GLASS;
            case DRIVE -> DRIVE;
            case PORT -> PORT;
        };
    }

    public static void initialize() {
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.REDSTONE_BLOCKS).register(output -> {
            output.accept(ROOT);
            output.accept(CASING);
            output.accept(FRAME);
            output.accept(GLASS);
            output.accept(DRIVE);
            output.accept(PORT);
        });
    }

    private ForestryBlocks() {}
}
