/*
 * Picks each biome position's biome from a fixed list of five, indexed by Archipelago.kind at that
 * position. The list comes from the codec field "biomes", and the constructor rejects any other
 * size. Every listed biome is reported as possible.
 */
package pt.renrovel.dimension;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;

public final class QuantumBiomeSource extends BiomeSource {
    public static final MapCodec<QuantumBiomeSource> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Biome.CODEC.listOf().fieldOf("biomes").forGetter(s -> s.biomes)).apply(i, QuantumBiomeSource::new));

    private final List<Holder<Biome>> biomes;

    public QuantumBiomeSource(List<Holder<Biome>> biomes) {
        if (biomes.size() != 5) {
            throw new IllegalArgumentException("Five quantum biomes required");
        }
        // Keeps its own unmodifiable copy, so later changes to the caller's list cannot change the
        // lookup.
        this.biomes = List.copyOf(biomes);
    }

    @Override
    protected MapCodec<? extends BiomeSource> codec() {
        return CODEC;
    }

    @Override
    protected Stream<Holder<Biome>> collectPossibleBiomes() {
        return biomes.stream();
    }

    @Override
    public BiomeResolver createResolver(Climate.Sampler sampler) {
        // Resolver coordinates are quarter-block biome coordinates, so they are multiplied by 4
        // before classifying. Example: quart x 10, z -3 looks up block (40, -12).
        return (x, y, z) -> biomes.get(Archipelago.kind(x * 4, z * 4));
    }
}
