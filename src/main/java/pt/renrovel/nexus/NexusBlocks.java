/*
 * Registers the nexus controller block, five part blocks, their items, two block-entity types, a
 * menu type and three module items during static initialization. It also adds all of them to the
 * redstone creative tab. Calling initialize triggers that initialization and hooks up the tab
 * listener. Every block shares one set of properties: strength 5, metal sound, no occlusion and
 * immovable by pistons. Field order matters, because the block-entity types read ROOT and the part
 * blocks, so those must already hold values.
 */
package pt.renrovel.nexus;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTabOutput;
import net.fabricmc.fabric.api.object.builder.v1.block.entity.FabricBlockEntityTypeBuilder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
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

public final class NexusBlocks {
    private NexusBlocks() {
    }

    /**
     * Shared properties for the controller and every part; the id must be set before the block is
     * built.
     */
    private static BlockBehaviour.Properties properties(BlockItemId id) {
        return BlockBehaviour.Properties.of().setId(id.block()).strength(5.0F)
            .sound(SoundType.METAL).noOcclusion().pushReaction(PushReaction.IMMOVEABLE);
    }

    /**
     * Declared ahead of ENTITY and PART_ENTITY, which read these fields during static
     * initialization and would otherwise see null.
     */
    public static final NexusBlock ROOT = root();
    public static final NexusPartBlock CASING = part("nexus_casing", NexusLayout.Kind.CASING);
    public static final NexusPartBlock FRAME = part("nexus_frame", NexusLayout.Kind.FRAME);
    public static final NexusPartBlock GLASS = part("nexus_glass", NexusLayout.Kind.GLASS);
    public static final NexusPartBlock ACTUATOR = part("nexus_actuator", NexusLayout.Kind.ACTUATOR);
    public static final NexusPartBlock PORT = part("nexus_port", NexusLayout.Kind.PORT);
    public static final BlockEntityType<NexusBlockEntity> ENTITY = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
        RenroVel.id("quantum_nexus"), FabricBlockEntityTypeBuilder.create(NexusBlockEntity::new, ROOT).build());
    /**
     * One block-entity type covers all five part blocks.
     */
    public static final BlockEntityType<NexusPartBlockEntity> PART_ENTITY = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
        RenroVel.id("nexus_part"), FabricBlockEntityTypeBuilder.create(NexusPartBlockEntity::new,
            CASING, FRAME, GLASS, ACTUATOR, PORT).build());
    public static final MenuType<NexusMenu> MENU = Registry.register(BuiltInRegistries.MENU,
        RenroVel.id("quantum_nexus"), new MenuType<>(NexusMenu::new, FeatureFlags.DEFAULT_FLAGS));
    public static final Item CRUSHING_MODULE = module("nexus_crushing_module");
    public static final Item SMELTING_MODULE = module("nexus_smelting_module");
    public static final Item INFUSION_MODULE = module("nexus_infusion_module");

    private static NexusBlock root() {
        BlockItemId id = BlockItemId.create(RenroVel.id("quantum_nexus"), RenroVel.id("quantum_nexus"));
        NexusBlock block = new NexusBlock(properties(id));
        Registry.register(BuiltInRegistries.BLOCK, id.block(), block);
        Registry.register(BuiltInRegistries.ITEM, id.item(),
            new BlockItem(block, new Item.Properties().setId(id.item()).useBlockDescriptionPrefix().stacksTo(1)));
        return block;
    }

    private static NexusPartBlock part(String name, NexusLayout.Kind kind) {
        BlockItemId id = BlockItemId.create(RenroVel.id(name), RenroVel.id(name));
        NexusPartBlock part = new NexusPartBlock(kind, properties(id));
        Registry.register(BuiltInRegistries.BLOCK, id.block(), part);
        Registry.register(BuiltInRegistries.ITEM, id.item(),
            new BlockItem(part, new Item.Properties().setId(id.item()).useBlockDescriptionPrefix()));
        return part;
    }

    private static Item module(String name) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, RenroVel.id(name));
        // Modules do not stack, which matches the module slots, where each holds one item.
        return Registry.register(BuiltInRegistries.ITEM, key, new Item(new Item.Properties().setId(key).stacksTo(1)));
    }

    public static Block block(NexusLayout.Kind kind) {
        // The switch expression has no default, so adding a layout kind without a case here stops
        // compilation. AIR maps to the vanilla air block.
        return switch (kind) {
            case AIR -> Blocks.AIR;
            case CONTROLLER -> ROOT;
            case CASING -> CASING;
            case FRAME -> FRAME;
            case GLASS -> GLASS;
            case ACTUATOR -> ACTUATOR;
            case PORT -> PORT;
        };
    }

    public static Item module(int slot) {
        // Slot 0 gives crushing and slot 1 smelting; every other value, including negatives, gives
        // infusion.
        return slot == 0 ? CRUSHING_MODULE : slot == 1 ? SMELTING_MODULE : INFUSION_MODULE;
    }

    public static void initialize() {
        // Appends entries to the end of the vanilla redstone tab in the order listed.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.REDSTONE_BLOCKS).register((FabricCreativeModeTabOutput output) -> {
            output.accept(ROOT);
            output.accept(CASING);
            output.accept(FRAME);
            output.accept(GLASS);
            output.accept(ACTUATOR);
            output.accept(PORT);
            output.accept(CRUSHING_MODULE);
            output.accept(SMELTING_MODULE);
            output.accept(INFUSION_MODULE);
        });
    }
}
