// Stand-in for Fabric API: written from this mod's calls; not the real class.
package net.fabricmc.fabric.api.transfer.v1.fluid;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class FluidVariantAttributes {
    private FluidVariantAttributes() {}

    /** The name of the fluid's block, as block.namespace.path. */
    public static Component getName(FluidVariant variant) {
        // The key is built from the fluid's id. Fabric API asks the fluid's registered handler
        // first.
        Identifier id = BuiltInRegistries.FLUID.getKey(variant.getFluid());
        return Component.translatable("block." + id.getNamespace() + "." + id.getPath());
    }
}
