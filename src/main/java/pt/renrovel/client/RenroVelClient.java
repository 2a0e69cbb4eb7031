/*
 * Sets up the mod's client side in one pass. It calls the initializers of other client classes,
 * such as the Quantum sky and ambience, links each menu type to the screen that opens for it, and
 * links each block entity type to its renderer. It also registers fluid models for both cryofluid
 * variants. Several screens serve more than one menu: one combustion screen covers generators and
 * resonators of every tier, and the terminal screens are shared with the portable terminals.
 */
package pt.renrovel.client;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.render.fluid.v1.FluidRenderingRegistry;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.block.FluidModel;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.resources.model.sprite.Material;

import pt.renrovel.RenroVel;
import pt.renrovel.crafting.Autocrafting;
import pt.renrovel.echo.EchoBlocks;
import pt.renrovel.enchanting.ChamberBlocks;
import pt.renrovel.fishing.FishingBlocks;
import pt.renrovel.fluid.MagmaMachines;
import pt.renrovel.fluid.QuantumFluids;
import pt.renrovel.fluid.ThermalMachines;
import pt.renrovel.forestry.ForestryBlocks;
import pt.renrovel.library.LibraryBlocks;
import pt.renrovel.mining.MiningBlocks;
import pt.renrovel.network.MachineLinkSettingsMenu;
import pt.renrovel.nexus.NexusBlocks;
import pt.renrovel.portable.PortableTerminals;
import pt.renrovel.ranch.RanchBlocks;
import pt.renrovel.stabilizer.StabilizerBlocks;
import pt.renrovel.stone.StoneMachines;
import pt.renrovel.teleporter.Teleporters;

/**
 * Fabric calls onInitializeClient once during client start-up, so every registration below is made
 * exactly once.
 */
public final class RenroVelClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        // Each initialize call lets that class register its own hooks; QuantumDimensionSky, for
        // example, only registers its shutdown cleanup here.
        ModuleTooltips.initialize();
        QuantumToolTips.initialize();
        ArmorClient.initialize();
        QuantumDimensionSky.initialize();
        QuantumDimensionAmbience.initialize();
        EndRiftRenderer.initialize();
        ResidentRenderer.initialize();
        // MenuScreens.register maps a menu type to the screen constructor used when that menu
        // opens; BlockEntityRenderers.register maps a block entity type to a renderer factory.
        MenuScreens.register(MagmaMachines.MENU, MagmaScreen::new);
        BlockEntityRenderers.register(MagmaMachines.ENTITY, MagmaRenderer::new);
        MenuScreens.register(StoneMachines.MENU, StoneScreen::new);
        BlockEntityRenderers.register(StoneMachines.ENTITY, StoneRenderer::new);
        // Portable menus reuse the fixed terminals' screens: MENU shares QuantumTerminalScreen
        // with QUANTUM_TERMINAL_MENU, and CRAFT_MENU shares CraftingTerminalScreen with the
        // Autocrafting terminal menu.
        MenuScreens.register(PortableTerminals.CONFIG_MENU, PortableConfigScreen::new);
        MenuScreens.register(PortableTerminals.MENU, QuantumTerminalScreen::new);
        MenuScreens.register(PortableTerminals.CRAFT_MENU, CraftingTerminalScreen::new);
        PatternPreview.initialize();
        AssemblyHologram.initialize();
        MenuScreens.register(Teleporters.MENU, TeleporterScreen::new);
        BlockEntityRenderers.register(Teleporters.ENTITY, TeleporterRenderer::new);
        MenuScreens.register(ChamberBlocks.MENU, ChamberScreen::new);
        BlockEntityRenderers.register(ChamberBlocks.ENTITY, ChamberRenderer::new);
        GuideClient.initialize();
        MenuScreens.register(FishingBlocks.MENU, FishingScreen::new);
        MenuScreens.register(RanchBlocks.MENU, RanchScreen::new);
        BlockEntityRenderers.register(FishingBlocks.ENTITY, FishingRenderer::new);
        BlockEntityRenderers.register(RanchBlocks.ENTITY, RanchRenderer::new);
        MenuScreens.register(EchoBlocks.MENU, EchoScreen::new);
        BlockEntityRenderers.register(EchoBlocks.ENTITY, EchoRenderer::new);
        MenuScreens.register(MiningBlocks.MENU, MiningScreen::new);
        BlockEntityRenderers.register(MiningBlocks.ENTITY, MiningRenderer::new);
        MenuScreens.register(ForestryBlocks.MENU, ForestryScreen::new);
        BlockEntityRenderers.register(ForestryBlocks.ENTITY, ForestryRenderer::new);
        MenuScreens.register(NexusBlocks.MENU, NexusScreen::new);
        MenuScreens.register(LibraryBlocks.MENU, LibraryScreen::new);
        BlockEntityRenderers.register(LibraryBlocks.ENTITY, LibraryRenderer::new);
        MenuScreens.register(MachineLinkSettingsMenu.TYPE, MachineLinkSettingsScreen::new);
        BlockEntityRenderers.register(NexusBlocks.ENTITY, NexusRenderer::new);
        MenuScreens.register(Autocrafting.MENU, AssemblerScreen::new);
        // A second registration of CraftingTerminalScreen, here for the Autocrafting terminal, so
        // changes to that screen affect both terminal menus.
        MenuScreens.register(Autocrafting.TERMINAL_MENU, CraftingTerminalScreen::new);
        BlockEntityRenderers.register(Autocrafting.ENTITY, AssemblerRenderer::new);
        MenuScreens.register(StabilizerBlocks.MENU, StabilizerScreen::new);
        // Of the stabilizer's types, only the controller block entity gets a renderer here.
        BlockEntityRenderers.register(StabilizerBlocks.CONTROLLER_ENTITY, StabilizerRenderer::new);
        MenuScreens.register(QuantumFluids.MENU, FluidNodeScreen::new);
        BlockEntityRenderers.register(QuantumFluids.ENTITY, FluidNodeRenderer::new);
        // Fluid models go through Fabric's fluid rendering registry instead of a block entity
        // renderer.
        registerCryofluidModels();
        MenuScreens.register(ThermalMachines.MENU, ThermalMachineScreen::new);
        BlockEntityRenderers.register(ThermalMachines.ENTITY, ThermalMachineRenderer::new);
        MenuScreens.register(RenroVel.QUANTUM_CELL_MENU, QuantumCellScreen::new);
        BlockEntityRenderers.register(RenroVel.QUANTUM_CELL_ENTITY, CellRenderer::new);
        // The infuser block entity uses a multiblock renderer, while its three menu tiers below
        // all open QuantumInfuserScreen.
        BlockEntityRenderers.register(RenroVel.QUANTUM_INFUSER_ENTITY, InfuserMultiblockRenderer::new);
        // Six menus, three generator tiers and three resonator tiers, open
        // CombustionGeneratorScreen, so changes to that screen affect all six.
        MenuScreens.register(RenroVel.COMBUSTION_GENERATOR_MENU, CombustionGeneratorScreen::new);
        MenuScreens.register(RenroVel.INDUSTRIAL_COMBUSTION_GENERATOR_MENU, CombustionGeneratorScreen::new);
        MenuScreens.register(RenroVel.ADVANCED_COMBUSTION_GENERATOR_MENU, CombustionGeneratorScreen::new);
        MenuScreens.register(RenroVel.QUANTUM_RESONATOR_MENU, CombustionGeneratorScreen::new);
        MenuScreens.register(RenroVel.INDUSTRIAL_RESONATOR_MENU, CombustionGeneratorScreen::new);
        MenuScreens.register(RenroVel.ADVANCED_RESONATOR_MENU, CombustionGeneratorScreen::new);
        MenuScreens.register(RenroVel.QUANTUM_INFUSER_MENU, QuantumInfuserScreen::new);
        MenuScreens.register(RenroVel.INDUSTRIAL_INFUSER_MENU, QuantumInfuserScreen::new);
        MenuScreens.register(RenroVel.ADVANCED_INFUSER_MENU, QuantumInfuserScreen::new);
        MenuScreens.register(RenroVel.QUANTUM_STORAGE_MENU, QuantumStorageScreen::new);
        BlockEntityRenderers.register(RenroVel.QUANTUM_STORAGE_ENTITY, StorageRenderer::new);
        MenuScreens.register(RenroVel.QUANTUM_CONTROLLER_MENU, QuantumControllerScreen::new);
        BlockEntityRenderers.register(RenroVel.QUANTUM_CONTROLLER_ENTITY, ControllerRenderer::new);
        MenuScreens.register(RenroVel.QUANTUM_TERMINAL_MENU, QuantumTerminalScreen::new);
        // The base, industrial and advanced tiers of the cultivator, crusher and furnace each
        // share one screen, and each of those block entity types gets its own renderer.
        MenuScreens.register(RenroVel.QUANTUM_CULTIVATOR_MENU, QuantumCultivatorScreen::new);
        MenuScreens.register(RenroVel.INDUSTRIAL_CULTIVATOR_MENU, QuantumCultivatorScreen::new);
        MenuScreens.register(RenroVel.ADVANCED_CULTIVATOR_MENU, QuantumCultivatorScreen::new);
        BlockEntityRenderers.register(RenroVel.QUANTUM_CULTIVATOR_ENTITY, CultivatorRenderer::new);
        MenuScreens.register(RenroVel.QUANTUM_IMPORTER_MENU, QuantumImporterScreen::new);
        MenuScreens.register(RenroVel.QUANTUM_EXPORTER_MENU, QuantumExporterScreen::new);
        MenuScreens.register(RenroVel.QUANTUM_CRUSHER_MENU, QuantumCrusherScreen::new);
        MenuScreens.register(RenroVel.INDUSTRIAL_CRUSHER_MENU, QuantumCrusherScreen::new);
        MenuScreens.register(RenroVel.ADVANCED_CRUSHER_MENU, QuantumCrusherScreen::new);
        BlockEntityRenderers.register(RenroVel.QUANTUM_CRUSHER_ENTITY, CrusherRenderer::new);
        MenuScreens.register(RenroVel.QUANTUM_FURNACE_MENU, QuantumFurnaceScreen::new);
        MenuScreens.register(RenroVel.INDUSTRIAL_FURNACE_MENU, QuantumFurnaceScreen::new);
        MenuScreens.register(RenroVel.ADVANCED_FURNACE_MENU, QuantumFurnaceScreen::new);
        BlockEntityRenderers.register(RenroVel.QUANTUM_FURNACE_ENTITY, FurnaceRenderer::new);
    }

    // Registers untinted fluid models for cold and hot cryofluid, using one texture
    // for both the still and the flowing sprite.
    private static void registerCryofluidModels() {
        // One pass for the cold fluid and one for the hot, with the same flag choosing both the
        // texture and the fluid pair.
        for (boolean hot : new boolean[] {false, true}) {
            Material texture = new Material(
                RenroVel.id("block/" + (hot ? "hot_cryofluid" : "cryofluid")), true);
            FluidModel.Unbaked model = new FluidModel.Unbaked(texture, texture, null, state -> -1);
            // The model is bound to both the source fluid and its flowing variant, so still and
            // flowing blocks of each temperature look the same.
            FluidRenderingRegistry.register(
                hot ? QuantumFluids.HOT : QuantumFluids.COLD,
                hot ? QuantumFluids.FLOWING_HOT : QuantumFluids.FLOWING_COLD, model);
        }
    }
}
