/*
 * Registers the stone generator's block, its base item, two higher-tier items, its block entity
 * type and its menu type as static fields, so all of this registration happens when the class is
 * first loaded. The fields depend on declaration order: the tier items and the block entity type
 * read BLOCK, so it must be initialized first. Calling initialize loads the class and then exposes
 * each generator's fluid storage to Fabric's sided fluid lookup.
 */
package pt.renrovel.stone;

import java.util.Map;

import net.fabricmc.fabric.api.object.builder.v1.block.entity.FabricBlockEntityTypeBuilder;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidStorage;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.references.BlockItemId;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;

import pt.renrovel.RenroVel;

public final class StoneMachines {
    /**
     * Must stay the first field, because the tier items and ENTITY below pass BLOCK while the
     * class is still initializing.
     */
    public static final StoneBlock BLOCK = block();
    public static final Item INDUSTRIAL = tier("industrial_stone_generator", 2);
    public static final Item ADVANCED = tier("advanced_stone_generator", 3);
    public static final BlockEntityType<StoneBlockEntity> ENTITY = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, RenroVel.id("stone_generator"), FabricBlockEntityTypeBuilder.create(StoneBlockEntity::new, BLOCK).build());
    public static final MenuType<StoneMenu> MENU = Registry.register(BuiltInRegistries.MENU, RenroVel.id("stone_generator"), new MenuType<>(StoneMenu::new, FeatureFlags.DEFAULT_FLAGS));

    private static StoneBlock block() {
        var ids = BlockItemId.create(RenroVel.id("stone_generator"), RenroVel.id("stone_generator"));
        // Strength 3.5 with requiresCorrectToolForDrops means breaking it with the wrong tool
        // gives no drop, and IMMOVEABLE stops pistons from moving it.
        var block = new StoneBlock(BlockBehaviour.Properties.of().setId(ids.block()).strength(3.5f)
                .requiresCorrectToolForDrops().sound(SoundType.METAL).noOcclusion()
                .pushReaction(PushReaction.IMMOVEABLE));
        Registry.register(BuiltInRegistries.BLOCK, ids.block(), block);
        Registry.register(BuiltInRegistries.ITEM, ids.item(), new BlockItem(block, new Item.Properties().setId(ids.item()).useBlockDescriptionPrefix().stacksTo(1)));
        return block;
    }
    // Higher tiers share the base block and only differ in the TIER state they place.
    private static Item tier(String name, int tier) {
        var key = ResourceKey.create(Registries.ITEM, RenroVel.id(name));
        return Registry.register(BuiltInRegistries.ITEM, key, new BlockItem(BLOCK, new Item.Properties().setId(key).stacksTo(1)
                .overrideDescription("block.renrovel." + name)) {
            // A null placement state means placement was refused, so it is passed through rather
            // than calling setValue on it.
            @Override protected BlockState getPlacementState(BlockPlaceContext context) {
                var state = super.getPlacementState(context);
                return state == null ? null : state.setValue(StoneBlock.TIER, tier);
            }
            // Left empty so these items never enter the block-to-item map, which keeps
            // BLOCK.asItem() returning the base item registered in block().
            @Override public void registerBlocks(Map<Block, Item> map, Item item) {}
        });
    }
    public static Item item(int tier) {
        // Any tier other than 2 or 3, including 0 or a negative value, yields the base item.
        return tier == 3 ? ADVANCED : tier == 2 ? INDUSTRIAL : BLOCK.asItem();
    }
    public static Item output(StoneProfile profile) {
        // Profile item names carry no namespace, so "granite" resolves as minecraft:granite.
        return BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace(profile.item));
    }
    public static void initialize() {
        FluidStorage.SIDED.registerForBlockEntity((entity, side) -> entity.fluids(), ENTITY);
    }
    private StoneMachines() {}
}
