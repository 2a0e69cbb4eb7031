// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.level.material;

import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** The vanilla fluids: empty, and water and lava as still sources. */
public final class Fluids {
    public static final Fluid EMPTY = register("empty", new Fluid() {});
    public static final FlowingFluid WATER = register("water", new Source(() -> Items.WATER_BUCKET, () -> Blocks.WATER.defaultBlockState()));
    /**
     * Lava's block form is air here, unlike Minecraft, where it is Blocks.LAVA.
     */
    public static final FlowingFluid LAVA = register("lava", new Source(() -> Items.LAVA_BUCKET, () -> Blocks.AIR.defaultBlockState()));

    private Fluids() {}

    private static <T extends Fluid> T register(String name, T fluid) {
        return Registry.register(BuiltInRegistries.FLUID, Identifier.withDefaultNamespace(name), fluid);
    }

    private static final class Source extends FlowingFluid {
        private final Supplier<Item> bucket;
        private final Supplier<BlockState> block;

        Source(Supplier<Item> bucket, Supplier<BlockState> block) { this.bucket = bucket; this.block = block; }

        /**
         * Both forms are the source itself, so no flowing fluid exists; Minecraft registers
         * separate flowing water and lava.
         */
        @Override public Fluid getFlowing() { return this; }
        @Override public Fluid getSource() { return this; }
        @Override public Item getBucket() { return bucket.get(); }
        @Override public boolean isSource(FluidState state) { return true; }
        @Override public int getAmount(FluidState state) { return 8; }
        @Override protected BlockState createLegacyBlock(FluidState state) { return block.get(); }
        @Override protected boolean canConvertToSource(ServerLevel level) { return false; }
        @Override protected void beforeDestroyingBlock(LevelAccessor level, BlockPos pos, BlockState state) {}
        @Override protected int getSlopeFindDistance(LevelReader level) { return 4; }
        @Override protected int getDropOff(LevelReader level) { return 1; }
    }
}
