// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.level.material;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

/** A fluid kind with its states (one per combination of the properties it declares). */
public abstract class Fluid {
    protected final StateDefinition<Fluid, FluidState> stateDefinition;
    private final FluidState defaultState;

    protected Fluid() {
        StateDefinition.Builder<Fluid, FluidState> builder = new StateDefinition.Builder<>(this);
        createFluidStateDefinition(builder);
        stateDefinition = builder.create(FluidState::new);
        defaultState = stateDefinition.any();
    }

    protected void createFluidStateDefinition(StateDefinition.Builder<Fluid, FluidState> builder) {}

    public final FluidState defaultFluidState() { return defaultState; }
    public StateDefinition<Fluid, FluidState> getStateDefinition() { return stateDefinition; }
    public Holder.Reference<Fluid> builtInRegistryHolder() { return BuiltInRegistries.FLUID.wrapAsHolder(this); }

    /**
     * Minecraft's Fluid leaves getBucket, isSource, getAmount, getTickDelay,
     * getExplosionResistance, createLegacyBlock and canBeReplacedWith abstract; here they return
     * fixed values, so EMPTY needs no overrides.
     */
    public Item getBucket() { return Items.AIR; }
    public boolean isSame(Fluid other) { return other == this; }
    public boolean isSource(FluidState state) { return false; }
    public int getAmount(FluidState state) { return 0; }
    public int getTickDelay(LevelReader level) { return 5; }
    public Optional<SoundEvent> getPickupSound() { return Optional.empty(); }
    protected float getExplosionResistance() { return 100F; }
    protected BlockState createLegacyBlock(FluidState state) { return Blocks.AIR.defaultBlockState(); }
    protected boolean canBeReplacedWith(FluidState state, BlockGetter level, BlockPos pos, Fluid other, Direction direction) { return false; }

    @Override public String toString() { return String.valueOf(BuiltInRegistries.FLUID.getKey(this)); }
}
