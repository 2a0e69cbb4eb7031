/*
 * Registers both machine blocks with their items, the shared block entity type and the menu type
 * when the class first loads, while initialize() adds the sided fluid lookup and creative tab
 * entries. Static fields run in order, so MIXER and DISSIPATOR exist before ENTITY names them as
 * its valid blocks.
 */
package pt.renrovel.fluid;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.object.builder.v1.block.entity.FabricBlockEntityTypeBuilder;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidStorage;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.references.BlockItemId;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.PushReaction;

import pt.renrovel.RenroVel;

/** Registration for the cryogenic mixer and dissipator blocks, their block entity and menu. */
public final class ThermalMachines {
    private ThermalMachines() {}
    public static final ThermalMachineBlock MIXER = block("cryogenic_mixer", true);
    public static final ThermalMachineBlock DISSIPATOR = block("cryogenic_dissipator", false);
    public static final BlockEntityType<ThermalMachineBlockEntity> ENTITY = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE, RenroVel.id("thermal_machine"),
            FabricBlockEntityTypeBuilder.create(ThermalMachineBlockEntity::new, MIXER, DISSIPATOR).build());
    public static final MenuType<ThermalMachineMenu> MENU = Registry.register(BuiltInRegistries.MENU,
            RenroVel.id("thermal_machine"), new MenuType<>(ThermalMachineMenu::new, FeatureFlags.DEFAULT_FLAGS));
    /**
     * Each block item stacks to 1 and cannot go inside container items, matching items that carry
     * a machine's saved contents; the block cannot be pushed by pistons and does not occlude
     * neighbours.
     */
    private static ThermalMachineBlock block(String name, boolean mixer) {
        var keys = BlockItemId.create(RenroVel.id(name), RenroVel.id(name));
        ThermalMachineBlock block = new ThermalMachineBlock(mixer, BlockBehaviour.Properties.of()
                .setId(keys.block()).strength(3.5F).sound(SoundType.METAL).noOcclusion().pushReaction(PushReaction.IMMOVEABLE));
        Registry.register(BuiltInRegistries.BLOCK, keys.block(), block);
        Registry.register(BuiltInRegistries.ITEM, keys.item(), new BlockItem(block, new Item.Properties().setId(keys.item())
                .useBlockDescriptionPrefix().stacksTo(1)) { @Override public boolean canFitInsideContainerItems() { return false; } });
        return block;
    }
    public static void initialize() {
        // Fluid transfer finds storage through ThermalMachineBlockEntity.port, so only the front
        // and back faces answer.
        FluidStorage.SIDED.registerForBlockEntity((entity, side) -> entity.port(side), ENTITY);
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.REDSTONE_BLOCKS)
                .register(out -> { out.accept(MIXER); out.accept(DISSIPATOR); });
    }
}
