// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.item;

import net.minecraft.world.level.material.Fluid;

public class BucketItem extends Item {
    /** Which fluid the bucket holds is the fluid's business (Fluid.getBucket); plain here. */
    public BucketItem(Fluid content, Properties properties) { super(properties); }
}
