// Stand-in for Fabric API: written from this mod's calls; not the real class.
package net.fabricmc.fabric.api.transfer.v1.fluid;

public final class FluidConstants {
    /** Droplets in one bucket. */
    public static final long BUCKET = 81_000L;

    private FluidConstants() {}
}
