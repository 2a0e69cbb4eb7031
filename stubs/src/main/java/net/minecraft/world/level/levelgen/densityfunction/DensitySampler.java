// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.level.levelgen.densityfunction;

public interface DensitySampler {
    float sampleValue(SamplerContext context, int blockX, int cellY, int blockZ);
    void sampleVolume(SamplerContext context, DensityBuffer output, DensityVolume volume);

    static void sampleVolumeNaive(SamplerContext context, DensityBuffer output, DensityVolume volume, DensitySampler sampler) {}
}
