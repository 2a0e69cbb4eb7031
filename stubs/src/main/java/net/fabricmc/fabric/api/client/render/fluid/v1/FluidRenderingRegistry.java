// Stand-in for Fabric API: written from this mod's calls; not the real class.
package net.fabricmc.fabric.api.client.render.fluid.v1;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.block.FluidModel;
import net.minecraft.world.level.material.Fluid;

/** The model of each fluid; a still fluid and its flowing form share one. */
public final class FluidRenderingRegistry {
    private static final Map<Fluid, FluidModel.Unbaked> MODELS = new HashMap<>();

    private FluidRenderingRegistry() {}

    public static void register(Fluid still, Fluid flowing, FluidModel.Unbaked model) {
        MODELS.put(still, model);
        MODELS.put(flowing, model);
    }

    public static FluidModel.Unbaked get(Fluid fluid) { return MODELS.get(fluid); }
}
