// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.level.material;

import java.util.Map;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateHolder;
import net.minecraft.world.level.block.state.properties.Property;

public final class FluidState extends StateHolder<Fluid, FluidState> {
    public FluidState(Fluid owner, Map<Property<?>, Comparable<?>> values) { super(owner, values); }

    public Fluid getType() { return owner; }
    public boolean is(Fluid fluid) { return owner == fluid; }
    public boolean isEmpty() { return owner == Fluids.EMPTY; }
    public boolean isSource() { return owner.isSource(this); }
    public int getAmount() { return owner.getAmount(this); }
    public BlockState createLegacyBlock() { return owner.createLegacyBlock(this); }
}
