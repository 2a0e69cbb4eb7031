// Stand-in for Fabric API: written from this mod's calls; not the real class.
package net.fabricmc.fabric.api.transfer.v1.fluid;

import net.fabricmc.fabric.api.transfer.v1.storage.TransferVariant;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

/** A still fluid (flowing forms are stored as their source); blank is the empty fluid. */
public final class FluidVariant implements TransferVariant<Fluid> {
    public static final StreamCodec<RegistryFriendlyByteBuf, FluidVariant> PACKET_CODEC = StreamCodec.of(
            (buffer, variant) -> buffer.writeVarInt(BuiltInRegistries.FLUID.getId(variant.fluid)),
            buffer -> of(BuiltInRegistries.FLUID.byId(buffer.readVarInt())));
    private final Fluid fluid;

    private FluidVariant(Fluid fluid) { this.fluid = fluid; }

    public static FluidVariant blank() { return of(Fluids.EMPTY); }

    /**
     * Fabric API throws IllegalArgumentException for a flowing fluid, and its variant also carries
     * data components. Here a flowing fluid becomes its source, and no components are kept.
     */
    public static FluidVariant of(Fluid fluid) {
        return new FluidVariant(fluid instanceof FlowingFluid flowing ? flowing.getSource() : fluid);
    }

    @Override public boolean isBlank() { return fluid == Fluids.EMPTY; }

    public Fluid getFluid() { return fluid; }

    @Override public boolean equals(Object o) { return o instanceof FluidVariant other && other.fluid == fluid; }

    @Override public int hashCode() { return System.identityHashCode(fluid); }

    @Override public String toString() { return "FluidVariant{" + BuiltInRegistries.FLUID.getKey(fluid) + "}"; }
}
