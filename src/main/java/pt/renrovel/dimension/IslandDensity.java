/*
 * Supplies the density function that shapes the archipelago terrain. Compiling it seeds one 2D
 * simplex noise from the context random under a fixed id. Each sample then passes the block
 * position and that noise to Archipelago.density. Cell Y outside 16 to 208 is forced to -8, the
 * bottom of the declared range.
 */
package pt.renrovel.dimension;

import com.mojang.serialization.MapCodec;

import net.minecraft.util.Interval;
import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.synth.SimplexNoise;

import pt.renrovel.RenroVel;

public record IslandDensity() implements DensityFunction {
    /**
     * The record has no fields, so a unit codec that always gives a fresh instance is enough.
     */
    public static final MapCodec<IslandDensity> CODEC = MapCodec.unit(new IslandDensity());

    @Override
    public DensitySampler compileSampler(DensityFunction.CompileContext context) {
        var noise = new SimplexNoise(context.createRandom(RenroVel.id("archipelago_roughness")));
        return new DensitySampler() {
            @Override
            public float sampleValue(SamplerContext visitor, int blockX, int cellY, int blockZ) {
                if (cellY < 16 || cellY > 208) {
                    return -8f;
                }
                // The noise is sampled only on X and Z at scale 0.036, so roughness is the same at
                // every height in a column.
                return Archipelago.density(blockX, cellY, blockZ,
                        noise.get(blockX * .036, blockZ * .036));
            }

            @Override
            public void sampleVolume(
                    SamplerContext visitor, DensityBuffer output, DensityVolume volume) {
                // Fills a volume by calling sampleValue for each point, with no batched path.
                DensitySampler.sampleVolumeNaive(visitor, output, volume, this);
            }
        };
    }

    @Override
    public DensityFunction rewriteChildren(DfRewriteRule rule) {
        // There are no child functions to rewrite, so the same instance is returned.
        return this;
    }

    @Override
    public Interval range() {
        return Interval.of(-8f, 8f);
    }

    @Override
    public int domainAxes() {
        return 7;
    }

    @Override
    public MapCodec<? extends DensityFunction> codec() {
        return CODEC;
    }
}
