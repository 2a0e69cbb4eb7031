/*
 * Smoke tests that start the mod's server through Launcher and check what it registered. The first
 * test looks up one entry in each built-in registry by the mod's ids and expects the very object
 * the mod holds. It also checks the terminal payload channel and the quantum dimension, and probes
 * that dimension's biome resolver at two points. The second test builds the mod's creative tab and
 * the vanilla redstone tab, then checks their ordering and contents.
 */
package pt.renrovel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import host.Launcher;
import net.fabricmc.fabric.api.networking.v1.PlayChannels;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.BiomeResolver;

import org.junit.jupiter.api.Test;

import pt.renrovel.assembly.StructuralParts;
import pt.renrovel.dimension.Archipelago;
import pt.renrovel.dimension.QuantumDimension;
import pt.renrovel.fluid.QuantumFluids;
import pt.renrovel.forestry.ForestryBlocks;
import pt.renrovel.network.TerminalActionPayload;

class StartTest {
    @Test
    void modStartsFromItsMetadataAndRegistersEveryKindOfContent() throws Exception {
        MinecraftServer server = Launcher.start();
        // assertSame needs the registry to return the exact instance the mod holds, not just an
        // equal one.
        assertSame(RenroVel.QUANTUM_CELL, BuiltInRegistries.BLOCK.getValue(RenroVel.id("quantum_cell")));
        assertSame(RenroVel.DATA_CENTER, BuiltInRegistries.ITEM.getValue(RenroVel.id("data_center")));
        assertSame(RenroVel.QUANTUM_STORAGE_ENTITY, BuiltInRegistries.BLOCK_ENTITY_TYPE.getValue(RenroVel.id("quantum_storage")));
        assertSame(RenroVel.QUANTUM_CRUSHER_MENU, BuiltInRegistries.MENU.getValue(RenroVel.id("quantum_crusher")));
        assertSame(QuantumFluids.COLD, BuiltInRegistries.FLUID.getValue(RenroVel.id("cryofluid")));
        assertNotNull(BuiltInRegistries.RECIPE_TYPE.getValue(RenroVel.id("crushing")));
        // The server must accept the terminal action payload, so its channel was registered at
        // start.
        assertTrue(PlayChannels.serverAccepts(TerminalActionPayload.TYPE));
        // The quantum level exists only if the dimension was loaded at start.
        assertNotNull(server.getLevel(QuantumDimension.KEY));

        // The quantum level keeps the biome source its dimension file decodes through the mod's codec,
        // its five biomes in Archipelago order: the rim around the origin, gardens on the entry island.
        BiomeResolver biomes = server.getLevel(QuantumDimension.KEY).getChunkSource().getGenerator()
                .getBiomeSource().createResolver(null);
        // getNoiseBiome takes quart coordinates, a quarter of block coordinates; 0, 0, 0 is the
        // origin.
        assertEquals("renrovel:singularity_rim", biomes.getNoiseBiome(0, 0, 0).unwrapKey().orElseThrow().identifier().toString());
        // ENTRY_X / 4 turns the entry island's block x into a quart x; a quart y of 30 is block
        // height 120.
        assertEquals("renrovel:reclaimed_gardens", biomes.getNoiseBiome(Archipelago.ENTRY_X / 4, 30, 0).unwrapKey().orElseThrow().identifier().toString());
    }

    @Test
    void theModTabListsTheFixedItemsFirstAndNoLegacyPart() throws Exception {
        Launcher.start();
        CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.getValue(RenroVel.id("quantum_energy"));
        // Contents must be built before getDisplayItems returns anything.
        tab.buildContents(new CreativeModeTab.ItemDisplayParameters());
        List<Item> items = tab.getDisplayItems().stream().map(ItemStack::getItem).toList();
        // Checks the first three entries by registry path, in this exact order.
        assertEquals(List.of("quantum_guide", "combustion_generator", "initial_cell"),
                items.subList(0, 3).stream().map(item -> BuiltInRegistries.ITEM.getKey(item).getPath()).toList());
        assertTrue(items.contains(StructuralParts.CASING.asItem()));
        // The forestry casing must not appear in the tab, while the structural casing must.
        assertFalse(items.contains(ForestryBlocks.CASING.asItem()));

        // The vanilla redstone tab is looked up by its key, then built the same way.
        CreativeModeTab redstone = BuiltInRegistries.CREATIVE_MODE_TAB.getValue(CreativeModeTabs.REDSTONE_BLOCKS.identifier());
        redstone.buildContents(new CreativeModeTab.ItemDisplayParameters());
        List<Item> entries = redstone.getDisplayItems().stream().map(ItemStack::getItem).toList();
        // RenroVel's own listener adds its entries as one run, in its accept order.
        assertTrue(Collections.indexOfSubList(entries, List.of(RenroVel.COMBUSTION_GENERATOR.asItem(),
                RenroVel.INDUSTRIAL_COMBUSTION_GENERATOR, RenroVel.INDUSTRIAL_CONVERSION_KIT, RenroVel.ADVANCED_COMBUSTION_GENERATOR)) >= 0);
    }
}
