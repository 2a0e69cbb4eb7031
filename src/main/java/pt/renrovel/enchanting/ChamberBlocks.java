/*
 * Registers the chamber's controller and pillar blocks with their block items, the controller's
 * block entity type and its menu type, all held in static fields filled when the class first
 * loads. Calling initialize loads the class, so these registrations run then, and it also
 * initializes ChamberSelection. block maps each layout cell kind to the block the structure
 * expects there.
 */
package pt.renrovel.enchanting;

import java.util.function.Function;

import net.fabricmc.fabric.api.object.builder.v1.block.entity.FabricBlockEntityTypeBuilder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.references.BlockItemId;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.PushReaction;

import pt.renrovel.RenroVel;
import pt.renrovel.assembly.StructuralParts;

public final class ChamberBlocks {
public static final ChamberBlock ROOT = register("quantum_enchantment_chamber", ChamberBlock::new);
public static final ChamberPillarBlock PILLAR = register("enchantment_pillar", ChamberPillarBlock::new);
public static final BlockEntityType<ChamberBlockEntity> ENTITY = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
RenroVel.id("quantum_enchantment_chamber"),
FabricBlockEntityTypeBuilder.create(ChamberBlockEntity::new, ROOT).build());
public static final MenuType<ChamberMenu> MENU = Registry.register(BuiltInRegistries.MENU,
RenroVel.id("quantum_enchantment_chamber"), new MenuType<>(ChamberMenu::new, FeatureFlags.DEFAULT_FLAGS));

private ChamberBlocks() {}

/**
 * Both blocks share these properties: strength 5, a correct tool required for drops, metal sounds,
 * no occlusion, and pistons cannot move them; each also gets a BlockItem under the same id.
 */
private static <T extends Block> T register(String path, Function<BlockBehaviour.Properties, T> factory) {
var ids = BlockItemId.create(RenroVel.id(path), RenroVel.id(path));
var block = factory.apply(BlockBehaviour.Properties.of().setId(ids.block()).strength(5)
.requiresCorrectToolForDrops().sound(SoundType.METAL).noOcclusion().pushReaction(PushReaction.IMMOVEABLE));
Registry.register(BuiltInRegistries.BLOCK, ids.block(), block);
Registry.register(BuiltInRegistries.ITEM, ids.item(),
new BlockItem(block, new Item.Properties().setId(ids.item()).useBlockDescriptionPrefix()));
return block;
}

/**
 * Used by the chamber's bind to choose the block a structural cell is conformed to; the switch has
 * no default, so adding a Kind will not compile until it is mapped here.
 */
public static Block block(ChamberLayout.Kind kind) {
return switch (kind) {
case AIR -> Blocks.AIR;
case CONTROLLER -> ROOT;
case CASING -> StructuralParts.CASING;
case FRAME -> StructuralParts.FRAME;
case PORT -> StructuralParts.PORT;
case PILLAR -> PILLAR;
};
}

public static void initialize() { ChamberSelection.initialize(); }
}
