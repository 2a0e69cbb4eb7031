/*
 * Defines one cryofluid variant picked by two flags: hot selects which registered source, flowing
 * fluid, bucket and block it maps to, and source fixes whether every state of this instance counts
 * as a source. The flow rules here disable new source creation, search four blocks for a slope,
 * lose one level per block and update every eight ticks.
 */
package pt.renrovel.fluid;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

/**
 * Still or flowing cryofluid.
 */
public final class Cryofluid extends FlowingFluid {
	private final boolean hot, source;

	public Cryofluid(boolean hot, boolean source) {
		this.hot = hot;
		this.source = source;
	}

	@Override
	public Fluid getFlowing() {
		return hot ? QuantumFluids.FLOWING_HOT : QuantumFluids.FLOWING_COLD;
	}

	@Override
	public Fluid getSource() {
		return hot ? QuantumFluids.HOT : QuantumFluids.COLD;
	}

	@Override
	public Item getBucket() {
		return hot ? QuantumFluids.HOT_BUCKET : QuantumFluids.COLD_BUCKET;
	}

	@Override
	protected boolean canConvertToSource(ServerLevel level) {
		return false;
	}

	@Override
	protected void beforeDestroyingBlock(LevelAccessor level, BlockPos pos, BlockState state) {
		// Drops the loot of the block the fluid washes away, passing its block entity to the drop
		// logic.
		Block.dropResources(state, level, pos, level.getBlockEntity(pos));
	}

	@Override
	protected int getSlopeFindDistance(LevelReader level) {
		return 4;
	}

	@Override
	protected int getDropOff(LevelReader level) {
		return 1;
	}

	@Override
	public int getTickDelay(LevelReader level) {
		return 8;
	}

	@Override
	protected float getExplosionResistance() {
		return 100F;
	}

	@Override
	protected BlockState createLegacyBlock(FluidState state) {
		return (hot ? QuantumFluids.HOT_BLOCK : QuantumFluids.COLD_BLOCK).defaultBlockState()
				.setValue(LiquidBlock.LEVEL, getLegacyLevel(state));
	}

	@Override
	public boolean isSource(FluidState state) {
		return source;
	}

	@Override
	public int getAmount(FluidState state) {
		// A source instance always reports the full amount of 8; a flowing one reads LEVEL from
		// its state.
		return source ? 8 : state.getValue(LEVEL);
	}

	@Override
	public boolean isSame(Fluid other) {
		return other == getSource() || other == getFlowing();
	}

	@Override
	protected boolean canBeReplacedWith(FluidState state, net.minecraft.world.level.BlockGetter level, BlockPos pos,
			Fluid other, Direction direction) {
		// Other fluids may replace this one only from above, and never either form of the same
		// cryofluid.
		return direction == Direction.DOWN && !isSame(other);
	}

	@Override
	protected void createFluidStateDefinition(StateDefinition.Builder<Fluid, FluidState> builder) {
		super.createFluidStateDefinition(builder);
		// LEVEL is added for both source and flowing instances, since both use this same
		// definition.
		builder.add(LEVEL);
	}

	@Override
	public java.util.Optional<net.minecraft.sounds.SoundEvent> getPickupSound() {
		return java.util.Optional.of(net.minecraft.sounds.SoundEvents.BUCKET_FILL);
	}
}
