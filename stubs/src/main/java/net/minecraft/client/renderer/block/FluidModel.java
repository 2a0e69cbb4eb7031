// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.client.renderer.block;

import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.world.level.material.FluidState;

public class FluidModel {
    /** Still, flowing and overlay textures (the overlay may be null) and the tint of a fluid state. */
    public record Unbaked(Material still, Material flowing, Material overlay, Tint tint) { }

    @FunctionalInterface
    public interface Tint { int tint(FluidState state); }
}
