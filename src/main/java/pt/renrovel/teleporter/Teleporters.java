/*
 * Registers the teleporter blocks, the invisible gateway part, the shared block entity type and
 * the menu. It also awards the teleporter recipe to researched players when they join. The
 * placeable teleporter gets an item and normal hardness, while the return gateway and its parts
 * are unbreakable and drop nothing. receiver resolves a position to the teleporter behind it,
 * either the root block itself or a structural port that points to a valid root.
 */
package pt.renrovel.teleporter;

import java.util.List;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.object.builder.v1.block.entity.FabricBlockEntityTypeBuilder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.references.BlockItemId;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;

import pt.renrovel.RenroVel;
import pt.renrovel.assembly.StructuralPartBlockEntity;
import pt.renrovel.assembly.StructuralParts;
import pt.renrovel.crafting.AssemblerBlock;
import pt.renrovel.dimension.QuantumVisits;

public final class Teleporters {
    /**
     * Recipe key unlocked for researched players on joining the server.
     */
    private static final ResourceKey<Recipe<?>> RECIPE = ResourceKey.create(
            Registries.RECIPE, RenroVel.id("quantum_teleporter"));

    /**
     * Static fields initialize in order, so ROOT and RETURN exist before ENTITY lists them as the
     * blocks for its type.
     */
    public static final TeleporterBlock ROOT = register("quantum_teleporter", false);
    public static final TeleporterBlock RETURN = register("quantum_return_gateway", true);
    public static final Block RETURN_PART = registerPart();
    public static final BlockEntityType<TeleporterBlockEntity> ENTITY = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE, RenroVel.id("quantum_teleporter"),
            FabricBlockEntityTypeBuilder.create(TeleporterBlockEntity::new, ROOT, RETURN).build());
    public static final MenuType<TeleporterMenu> MENU = Registry.register(
            BuiltInRegistries.MENU, RenroVel.id("quantum_teleporter"),
            new MenuType<>(TeleporterMenu::new, FeatureFlags.DEFAULT_FLAGS));

    private static TeleporterBlock register(String name, boolean gateway) {
        var id = BlockItemId.create(RenroVel.id(name), RenroVel.id(name));
        var properties = BlockBehaviour.Properties.of()
                .setId(id.block())
                .strength(gateway ? -1.0F : 5.0F, gateway ? 3_600_000.0F : 6.0F)
                .sound(SoundType.METAL)
                .noOcclusion()
                .pushReaction(PushReaction.IMMOVEABLE);
        if (gateway) {
            properties.noLootTable();
        } else {
            properties.requiresCorrectToolForDrops();
        }

        var block = Registry.register(BuiltInRegistries.BLOCK, id.block(), new TeleporterBlock(properties));
        // Only the placeable teleporter gets an item; the return gateway is built only by
        // TeleporterTravel.
        if (!gateway) {
            Registry.register(BuiltInRegistries.ITEM, id.item(), new BlockItem(
                    block, new Item.Properties().setId(id.item()).useBlockDescriptionPrefix()));
        }
        return block;
    }

    /**
     * Registers an invisible, unbreakable, unmovable block for the non-root cells of the return
     * gateway.
     */
    private static Block registerPart() {
        ResourceKey<Block> id = ResourceKey.create(Registries.BLOCK, RenroVel.id("quantum_gateway_part"));
        return Registry.register(BuiltInRegistries.BLOCK, id, new Block(
                BlockBehaviour.Properties.of()
                        .setId(id)
                        .strength(-1.0F, 3_600_000.0F)
                        .noLootTable()
                        .noOcclusion()
                        .pushReaction(PushReaction.IMMOVEABLE)) {
            @Override
            protected RenderShape getRenderShape(BlockState state) {
                return RenderShape.INVISIBLE;
            }

            @Override
            protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
                // If AssemblerBlock.holdsBlock reports true, the click is passed on instead of
                // being handled.
                if (AssemblerBlock.holdsBlock(player)) {
                    return InteractionResult.PASS;
                }
                if (level instanceof ServerLevel server) {
                    // The menu opened is the gateway recorded in QuantumVisits, found through that
                    // stored position rather than by searching from the clicked part, and only if
                    // its chunk is loaded.
                    BlockPos root = QuantumVisits.get(server.getServer()).gateway();
                    if (root != null && level.hasChunkAt(root)
                            && level.getBlockEntity(root) instanceof TeleporterBlockEntity portal
                            && portal.returnGateway() && portal.accessible(player)) {
                        player.openMenu(portal);
                    }
                }
                // SUCCESS is returned on both sides even when no menu was opened.
                return InteractionResult.SUCCESS;
            }
        });
    }

    /**
     * Returns null for an unloaded position, so it never forces a chunk to load.
     */
    public static TeleporterBlockEntity receiver(Level level, BlockPos pos) {
        if (!level.hasChunkAt(pos)) {
            return null;
        }
        BlockState state = level.getBlockState(pos);
        // Only the placeable teleporter root and structural ports qualify, so a return gateway is
        // never returned here.
        if (!state.is(ROOT) && !state.is(StructuralParts.PORT)) {
            return null;
        }
        BlockEntity entity = level.getBlockEntity(pos);
        if (entity instanceof TeleporterBlockEntity portal) {
            return portal;
        }
        // A port counts only when its root is a teleporter that currently reports itself valid.
        if (entity instanceof StructuralPartBlockEntity part
                && part.root() instanceof TeleporterBlockEntity portal && portal.valid()) {
            return portal;
        }
        return null;
    }

    /**
     * Registers the join listener that grants the recipe.
     */
    public static void initialize() {
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            if (TeleporterBlockEntity.researched(handler.player)) {
                handler.player.awardRecipesByKey(List.of(RECIPE));
            }
        });
    }

    private Teleporters() {
    }
}
