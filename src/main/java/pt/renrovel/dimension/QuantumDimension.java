/*
 * Holds the dimension key used across the package and performs startup registration. Materials are
 * set up first. Then the biome source, density function and terrain feature codecs are registered
 * under fixed ids, and finally the travel commands and tick handler are registered. initialize is
 * meant to run once at mod startup.
 */
package pt.renrovel.dimension;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import pt.renrovel.RenroVel;

/**
 * Registers the quantum dimension's biome source, density function and terrain
 * feature, and sets up travel into and out of it.
 */
public final class QuantumDimension {
    /**
     * Compared against each player's current dimension to decide whether the travel, rescue and
     * exposure logic applies.
     */
    public static final ResourceKey<Level> KEY = ResourceKey.create(
            Registries.DIMENSION, RenroVel.id("quantum_dimension"));

    public static void initialize() {
        DimensionMaterials.initialize();
        Registry.register(BuiltInRegistries.BIOME_SOURCE,
                RenroVel.id("quantum_archipelago"), QuantumBiomeSource.CODEC);
        Registry.register(BuiltInRegistries.DENSITY_FUNCTION_TYPE,
                RenroVel.id("quantum_islands"), IslandDensity.CODEC);
        Registry.register(BuiltInRegistries.FEATURE_TYPE,
                RenroVel.id("quantum_terrain"), QuantumTerrainFeature.CODEC);
        DimensionTravel.initialize();
    }

    private QuantumDimension() {
    }
}
