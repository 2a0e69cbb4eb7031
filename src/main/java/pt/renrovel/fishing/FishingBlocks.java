/*
 * Registers the fishing controller, its four part blocks, the bait item, two block entity types
 * and the menu type, all in static field initialisers that run when the class first loads. Field
 * order matters: ROOT and the part blocks must exist before ENTITY and PART_ENTITY, which are
 * built from those block instances. initialize adds the items to the redstone creative tab and
 * exposes the controller's water port as fluid storage, both on the controller itself and through
 * a water-port part. block maps each layout kind to the block expected in that cell.
 */
package pt.renrovel.fishing;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.object.builder.v1.block.entity.FabricBlockEntityTypeBuilder;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidStorage;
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
import pt.renrovel.assembly.StructuralParts;

public final class FishingBlocks {
    /**
     * Shared settings: hardness 5, drops only with the correct tool, metal sound, and no occlusion
     * so neighbouring faces still render. The blocks also cannot be moved by pistons.
     */
    private static BlockBehaviour.Properties properties(BlockItemId key) { return BlockBehaviour.Properties.of().setId(key.block()).strength(5.0F).requiresCorrectToolForDrops().sound(SoundType.METAL).noOcclusion().pushReaction(PushReaction.IMMOVEABLE); }
    public static final FishingBlock ROOT = root(); public static final FishingPartBlock AERATOR = part("fishing_aerator", FishingLayout.Kind.AERATOR);
    public static final FishingPartBlock PORT = part("fishing_port", FishingLayout.Kind.PORT); public static final FishingPartBlock WATER_PORT = part("fishing_water_port", FishingLayout.Kind.WATER_PORT);
    public static final FishingPartBlock EMITTER = part("fishing_emitter", FishingLayout.Kind.EMITTER); public static final Item BAIT = bait();
    /**
     * The block entity type and the menu type reuse the controller's id, each in its own registry.
     */
    public static final BlockEntityType<FishingBlockEntity> ENTITY = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, RenroVel.id("quantum_fishing_pod"), FabricBlockEntityTypeBuilder.create(FishingBlockEntity::new, ROOT).build());
    /**
     * One part entity type covers all four part blocks, so any of them gets a
     * FishingPartBlockEntity.
     */
    public static final BlockEntityType<FishingPartBlockEntity> PART_ENTITY = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, RenroVel.id("fishing_part"), FabricBlockEntityTypeBuilder.create(FishingPartBlockEntity::new, AERATOR, PORT, WATER_PORT, EMITTER).build());
    public static final MenuType<FishingMenu> MENU = Registry.register(BuiltInRegistries.MENU, RenroVel.id("quantum_fishing_pod"), new MenuType<>(FishingMenu::new, FeatureFlags.DEFAULT_FLAGS));

    /**
     * Registers the controller block together with a block item that stacks to one.
     */
    private static FishingBlock root() { var k = BlockItemId.create(RenroVel.id("quantum_fishing_pod"), RenroVel.id("quantum_fishing_pod")); var b = new FishingBlock(properties(k)); Registry.register(BuiltInRegistries.BLOCK, k.block(), b); Registry.register(BuiltInRegistries.ITEM, k.item(), new BlockItem(b, new Item.Properties().setId(k.item()).useBlockDescriptionPrefix().stacksTo(1))); return b; }
    private static Item bait() { var k = ResourceKey.create(Registries.ITEM, RenroVel.id("quantum_bait")); return Registry.register(BuiltInRegistries.ITEM, k, new Item(new Item.Properties().setId(k))); }
    /**
     * Part items stack normally. Only the emitter emits light (level 12); every other part gives
     * 0.
     */
    private static FishingPartBlock part(String name, FishingLayout.Kind kind) { var k = BlockItemId.create(RenroVel.id(name), RenroVel.id(name)); var b = new FishingPartBlock(kind, properties(k).lightLevel(state -> kind == FishingLayout.Kind.EMITTER ? 12 : 0)); Registry.register(BuiltInRegistries.BLOCK, k.block(), b); Registry.register(BuiltInRegistries.ITEM, k.item(), new BlockItem(b, new Item.Properties().setId(k.item()).useBlockDescriptionPrefix())); return b; }
    /**
     * AIR maps to Blocks.AIR, so an empty cell is expected to hold air. Casing, frame and glass
     * come from StructuralParts rather than this class.
     */
    public static Block block(FishingLayout.Kind kind) { return switch (kind) { case AIR -> Blocks.AIR; case CONTROLLER -> ROOT; case CASING -> StructuralParts.CASING; case FRAME -> StructuralParts.FRAME; case GLASS -> StructuralParts.GLASS; case AERATOR -> AERATOR; case PORT -> PORT; case WATER_PORT -> WATER_PORT; case EMITTER -> EMITTER; }; }
    /**
     * The controller exposes its water port from every side with no structure check. A part
     * returns that storage only if it is a WATER_PORT block, its controller is reachable and that
     * controller reports validStructure. Any other part or state returns null, which means no
     * fluid storage on that side.
     */
    public static void initialize() { CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.REDSTONE_BLOCKS).register(out -> { out.accept(ROOT); out.accept(AERATOR); out.accept(PORT); out.accept(WATER_PORT); out.accept(EMITTER); out.accept(BAIT); }); FluidStorage.SIDED.registerForBlockEntity((pod, side) -> pod.waterPort(), ENTITY); FluidStorage.SIDED.registerForBlockEntity((part, side) -> !(part.getBlockState().is(WATER_PORT) && part.root() != null && part.root().validStructure()) ? null : part.root().waterPort(), PART_ENTITY); }
    private FishingBlocks() {}
}
