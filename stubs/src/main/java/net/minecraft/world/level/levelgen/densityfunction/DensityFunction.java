// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.level.levelgen.densityfunction;

import com.mojang.serialization.MapCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Interval;
import net.minecraft.util.RandomSource;

/** Registered by type only; world generation does not run. */
public interface DensityFunction {
    DensitySampler compileSampler(CompileContext context);
    DensityFunction rewriteChildren(DfRewriteRule rule);
    Interval range();
    int domainAxes();
    MapCodec<? extends DensityFunction> codec();

    class CompileContext {
        public RandomSource createRandom(Identifier id) { return RandomSource.create(id.hashCode()); }
    }
}
