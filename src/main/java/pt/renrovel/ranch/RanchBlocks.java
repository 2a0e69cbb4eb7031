/*
 * Registers the ranch root, its three part blocks, their items, both block entity types and the
 * menu, and maps each layout kind to the block that fills that cell. The static fields must keep
 * their order: the block entity types are built from ROOT and the parts, so those must already be
 * registered and non-null. initialize only adds the blocks to a creative tab.
 */
package pt.renrovel.ranch;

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
import pt.renrovel.assembly.StructuralParts;

/** Registrations for Quantum Ranch blocks, block entities and menu. */
public final class RanchBlocks {
    /**
     * Shared by the root and every part: metal blocks that need the right tool to drop, do not
     * occlude neighbours and cannot be pushed by pistons.
     */
    private static BlockBehaviour.Properties properties(BlockItemId key) {
        return BlockBehaviour.Properties.of()
                .setId(key.block())
                .strength(5.0F)
                .requiresCorrectToolForDrops()
                .sound(SoundType.METAL)
                .noOcclusion()
                .pushReaction(PushReaction.IMMOVEABLE);
    }

    public static final RanchBlock ROOT = root();
    public static final RanchPartBlock COIL = part("ranch_coil", RanchLayout.Kind.COIL);
    public static final RanchPartBlock PORT = part("ranch_port", RanchLayout.Kind.PORT);
    public static final RanchPartBlock EMITTER = part("ranch_emitter", RanchLayout.Kind.EMITTER);
    /**
     * Built from ROOT, so it must stay after ROOT's declaration or ROOT would still be null here.
     */
    public static final BlockEntityType<RanchBlockEntity> ENTITY = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE, RenroVel.id("quantum_ranch"),
            FabricBlockEntityTypeBuilder.create(RanchBlockEntity::new, ROOT).build());
    /**
     * One part entity type serves all three part blocks.
     */
    public static final BlockEntityType<RanchPartBlockEntity> PART_ENTITY = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE, RenroVel.id("ranch_part"),
            FabricBlockEntityTypeBuilder.create(RanchPartBlockEntity::new, COIL, PORT, EMITTER).build());
    public static final MenuType<RanchMenu> MENU = Registry.register(
            BuiltInRegistries.MENU, RenroVel.id("quantum_ranch"),
            new MenuType<>(RanchMenu::new, FeatureFlags.DEFAULT_FLAGS));

    private static RanchBlock root() {
        BlockItemId key = BlockItemId.create(RenroVel.id("quantum_ranch"), RenroVel.id("quantum_ranch"));
        RanchBlock block = new RanchBlock(properties(key));
        Registry.register(BuiltInRegistries.BLOCK, key.block(), block);
        Registry.register(BuiltInRegistries.ITEM, key.item(),
                new BlockItem(block, new Item.Properties().setId(key.item()).useBlockDescriptionPrefix().stacksTo(1)));
        return block;
    }

    private static RanchPartBlock part(String name, RanchLayout.Kind kind) {
        BlockItemId key = BlockItemId.create(RenroVel.id(name), RenroVel.id(name));
        RanchPartBlock block = new RanchPartBlock(kind, properties(key)
                .lightLevel(state -> kind == RanchLayout.Kind.EMITTER || kind == RanchLayout.Kind.COIL ? 12 : 0));
        Registry.register(BuiltInRegistries.BLOCK, key.block(), block);
        Registry.register(BuiltInRegistries.ITEM, key.item(),
                new BlockItem(block, new Item.Properties().setId(key.item()).useBlockDescriptionPrefix()));
        return block;
    }

    /**
     * The switch covers every Kind with no default, so adding a Kind fails to compile until it is
     * mapped here.
     */
    public static Block block(RanchLayout.Kind kind) {
        return switch (kind) {
            case AIR -> Blocks.AIR;
            case CONTROLLER -> ROOT;
            case CASING -> StructuralParts.CASING;
            case FRAME -> StructuralParts.FRAME;
            case GLASS -> StructuralParts.GLASS;
            case COIL -> COIL;
            case PORT -> PORT;
            case EMITTER -> EMITTER;
        };
    }

    public static void initialize() {
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.REDSTONE_BLOCKS).register(out -> {
            out.accept(ROOT);
            out.accept(COIL);
            out.accept(PORT);
            out.accept(EMITTER);
        });
    }

    private RanchBlocks() {}
}
