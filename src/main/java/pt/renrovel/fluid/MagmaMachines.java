/*
 * Registers the magma crucible block, its block item, its block entity type and its menu type as
 * static fields, all under the id magma_crucible, when the class is first loaded. BLOCK is built
 * first because the block entity type builder takes it. recipe maps an item stack to the first
 * MagmaRecipe whose vanilla item id matches, and the menu uses it to filter the input slot and to
 * route shift-clicks. initialize must run after the fields exist, since it hands ENTITY to
 * Fabric's sided fluid storage lookup so pipes can reach each crucible's port.
 */
package pt.renrovel.fluid;

import net.fabricmc.fabric.api.object.builder.v1.block.entity.FabricBlockEntityTypeBuilder;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidStorage;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.references.BlockItemId;
import net.minecraft.resources.Identifier;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.PushReaction;

import pt.renrovel.RenroVel;

/** Magma crucible block, its block entity, menu and input recipe lookup. */
public final class MagmaMachines {
    /**
     * Kept above ENTITY because static fields initialize in textual order; if it were moved below,
     * the block entity builder would receive null.
     */
    public static final MagmaBlock BLOCK = block();

    public static final BlockEntityType<MagmaBlockEntity> ENTITY = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE, RenroVel.id("magma_crucible"),
            FabricBlockEntityTypeBuilder.create(MagmaBlockEntity::new, BLOCK).build());

    public static final MenuType<MagmaMenu> MENU = Registry.register(BuiltInRegistries.MENU,
            RenroVel.id("magma_crucible"), new MenuType<>(MagmaMenu::new, FeatureFlags.DEFAULT_FLAGS));

    private static MagmaBlock block() {
        String path = "magma_crucible";
        // Block and item share one id, so the item registered below is the crucible's own block
        // item.
        BlockItemId keys = BlockItemId.create(RenroVel.id(path), RenroVel.id(path));
        // Pistons cannot move the crucible, it drops only with the correct tool, and noOcclusion
        // keeps neighbouring faces rendered.
        MagmaBlock block = new MagmaBlock(BlockBehaviour.Properties.of().setId(keys.block())
                .strength(4.0F).requiresCorrectToolForDrops().noOcclusion().sound(SoundType.METAL)
                .pushReaction(PushReaction.IMMOVEABLE));
        Registry.register(BuiltInRegistries.BLOCK, keys.block(), block);
        // The anonymous subclass returns false from canFitInsideContainerItems, so the crucible
        // item cannot be stored inside container items; it also stacks to 1.
        Registry.register(BuiltInRegistries.ITEM, keys.item(), new BlockItem(block, new Item.Properties().setId(keys.item())
                .useBlockDescriptionPrefix().stacksTo(1)) {
            @Override
            public boolean canFitInsideContainerItems() {
                return false;
            }
        });
        return block;
    }

    /**
     * Scans the recipes in enum order and returns the first whose item id, in the default
     * namespace, the stack matches, or null when none does; for example, a netherrack stack fails
     * the cobblestone and stone checks and returns NETHERRACK.
     */
    public static MagmaRecipe recipe(ItemStack stack) {
        for (MagmaRecipe recipe : MagmaRecipe.values()) {
            if (stack.is(BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace(recipe.item)))) {
                return recipe;
            }
        }
        return null;
    }

    public static void initialize() {
        // The side argument is ignored, so every face of a crucible exposes the same port.
        FluidStorage.SIDED.registerForBlockEntity((tank, ignored) -> tank.port(), ENTITY);
    }

    private MagmaMachines() {
    }
}
