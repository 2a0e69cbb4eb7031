/*
 * Registers cryofluid in a cold and a hot form. Each form gets a source fluid and a flowing fluid,
 * a liquid block and a bucket. It also registers four fluid node blocks: tank, pipe, pump and
 * creative tank, which share one block entity type and one menu type. Static field order matters:
 * fluids come before the blocks and buckets that take them, and the node blocks come before
 * ENTITY, whose builder lists them. initialize sets up tank multiblocks, then registers sided
 * fluid storage for nodes, quantum storage roots and storage parts, and adds items to the Redstone
 * Blocks creative tab.
 */
package pt.renrovel.fluid;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.object.builder.v1.block.entity.FabricBlockEntityTypeBuilder;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidStorage;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.references.BlockItemId;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.PushReaction;

import pt.renrovel.RenroVel;
import pt.renrovel.block.QuantumStorageBlockEntity;

/** Registers Cryofluid, its buckets, and the quantum tanks, pipes and pumps. */
public final class QuantumFluids {
    /**
     * hot picks the variant and source marks the still fluid; each of the four instances is
     * registered under its own id.
     */
    public static final Cryofluid COLD = fluid("cryofluid", false, true);
    public static final Cryofluid FLOWING_COLD = fluid("flowing_cryofluid", false, false);
    public static final Cryofluid HOT = fluid("hot_cryofluid", true, true);
    public static final Cryofluid FLOWING_HOT = fluid("flowing_hot_cryofluid", true, false);
    /**
     * Liquid blocks are built from the source fluids, not the flowing ones.
     */
    public static final LiquidBlock COLD_BLOCK = liquid("cryofluid", COLD);
    public static final LiquidBlock HOT_BLOCK = liquid("hot_cryofluid", HOT);
    public static final Item COLD_BUCKET = bucket("cryofluid_bucket", COLD);
    public static final Item HOT_BUCKET = bucket("hot_cryofluid_bucket", HOT);
    public static final FluidNodeBlock TANK = node("quantum_tank", FluidNodeBlock.Kind.TANK);
    public static final FluidNodeBlock PIPE = node("quantum_fluid_pipe", FluidNodeBlock.Kind.PIPE);
    public static final FluidNodeBlock PUMP = node("quantum_fluid_pump", FluidNodeBlock.Kind.PUMP);
    public static final FluidNodeBlock CREATIVE_TANK = node("creative_tank", FluidNodeBlock.Kind.CREATIVE_TANK);
    /**
     * One block entity type serves all four node kinds; the kind is stored on the block.
     */
    public static final BlockEntityType<FluidNodeBlockEntity> ENTITY = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
            RenroVel.id("fluid_node"), FabricBlockEntityTypeBuilder.create(FluidNodeBlockEntity::new, TANK, PIPE, PUMP, CREATIVE_TANK).build());
    public static final MenuType<FluidNodeMenu> MENU = Registry.register(BuiltInRegistries.MENU,
            RenroVel.id("fluid_node"), new MenuType<>(FluidNodeMenu::new, FeatureFlags.DEFAULT_FLAGS));

    private QuantumFluids() {
    }

    private static Cryofluid fluid(String path, boolean hot, boolean source) {
        // Returns the registered instance, so each field holds exactly the object in the registry.
        return Registry.register(BuiltInRegistries.FLUID, RenroVel.id(path), new Cryofluid(hot, source));
    }

    private static LiquidBlock liquid(String path, FlowingFluid flowing) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, RenroVel.id(path));
        // Light level depends on the path prefix: hot_cryofluid gives 7, cryofluid gives 3. The
        // block is replaceable, drops nothing, and is popped by pistons.
        return Registry.register(BuiltInRegistries.BLOCK, key, new LiquidBlock(flowing, BlockBehaviour.Properties.of()
                .setId(key).noCollision().strength(100.0F).noLootTable().replaceable().liquid().noOcclusion()
                .lightLevel(state -> path.startsWith("hot") ? 7 : 3).pushReaction(PushReaction.POPPED)));
    }

    private static Item bucket(String path, Fluid fluid) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, RenroVel.id(path));
        // Stacks to 1 and leaves an empty bucket as the crafting remainder.
        return Registry.register(BuiltInRegistries.ITEM, key,
                new BucketItem(fluid, new Item.Properties().setId(key).stacksTo(1).craftRemainder(Items.BUCKET)));
    }

    private static FluidNodeBlock node(String path, FluidNodeBlock.Kind kind) {
        BlockItemId keys = BlockItemId.create(RenroVel.id(path), RenroVel.id(path));
        BlockBehaviour.Properties properties = BlockBehaviour.Properties.of().setId(keys.block())
                .strength(3.0F).sound(SoundType.METAL).noOcclusion().pushReaction(PushReaction.IMMOVEABLE);
        // A broken creative tank drops nothing.
        if (kind == FluidNodeBlock.Kind.CREATIVE_TANK) {
            properties.noLootTable();
        }
        FluidNodeBlock block = new FluidNodeBlock(kind, properties);
        Registry.register(BuiltInRegistries.BLOCK, keys.block(), block);
        // Pipes stack to 64; tanks, pumps and creative tanks stack to 1.
        Registry.register(BuiltInRegistries.ITEM, keys.item(), new BlockItem(block, new Item.Properties().setId(keys.item())
                .useBlockDescriptionPrefix().stacksTo(kind == FluidNodeBlock.Kind.PIPE ? 64 : 1)));
        return block;
    }

    public static void initialize() {
        TankMultiblocks.initialize();
        // Unlike the crucible, nodes pass the queried side, so each face can expose a different
        // port or none.
        FluidStorage.SIDED.registerForBlockEntity((node, side) -> node.port(side), ENTITY);
        // The quantum storage root exposes its external cooling port, keyed by its own position
        // and the queried side.
        FluidStorage.SIDED.registerForBlockEntity((root, side) -> root.externalCooling().port(root.getBlockPos(), side), RenroVel.QUANTUM_STORAGE_ENTITY);
        FluidStorage.SIDED.registerForBlockEntity((part, side) -> {
            // A part resolves its base first; with no base it returns null, so the lookup finds no
            // storage on that side.
            QuantumStorageBlockEntity root = part.base();
            return root == null ? null : root.externalCooling().port(part.getBlockPos(), side);
        }, RenroVel.STORAGE_PART_ENTITY);
        // CREATIVE_TANK and the liquid blocks are not added to this tab.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.REDSTONE_BLOCKS).register(out -> {
            out.accept(TANK);
            out.accept(PIPE);
            out.accept(PUMP);
            out.accept(COLD_BUCKET);
            out.accept(HOT_BUCKET);
        });
    }
}
