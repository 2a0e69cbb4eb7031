/*
 * Lets a player use the industrial conversion kit on a tier-1 machine to promote it to the
 * industrial tier. useOn tests the clicked block against a fixed series of cases, and the first
 * match decides the result: stone, quantum controller, storage structure, cell structure,
 * cultivator, furnace, crusher, infuser and then combustion generator. Most cases return PASS when
 * there is no player or the player may not build, FAIL when the target is not at the basic tier,
 * and SUCCESS otherwise. Only the server runs promote and uses up the kit. A block that matches no
 * case gets PASS.
 */
package pt.renrovel.item;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

import pt.renrovel.block.CombustionGeneratorBlock;
import pt.renrovel.block.CombustionGeneratorBlockEntity;
import pt.renrovel.block.QuantumCellBlock;
import pt.renrovel.block.QuantumCellBlockEntity;
import pt.renrovel.block.QuantumCellStructure;
import pt.renrovel.block.QuantumControllerBlockEntity;
import pt.renrovel.block.QuantumCrusherBlock;
import pt.renrovel.block.QuantumCrusherBlockEntity;
import pt.renrovel.block.QuantumCultivatorBlock;
import pt.renrovel.block.QuantumCultivatorBlockEntity;
import pt.renrovel.block.QuantumFurnaceBlock;
import pt.renrovel.block.QuantumFurnaceBlockEntity;
import pt.renrovel.block.QuantumInfuserBlockEntity;
import pt.renrovel.block.QuantumStorageBlockEntity;
import pt.renrovel.block.StorageStructure;
import pt.renrovel.machine.MachineTier;
import pt.renrovel.stone.StoneBlockEntity;

/**
 * Declares no state of its own, so every decision is made from the UseOnContext inside useOn.
 */
public final class IndustrialConversionKitItem extends Item {
    public IndustrialConversionKitItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // The stone case is tested first, so a stone block entity never reaches the later lookups.
        if (context.getLevel().getBlockEntity(context.getClickedPos()) instanceof StoneBlockEntity stone) {
            Player stonePlayer = context.getPlayer();
            // PASS lets normal interaction go on when there is no player or building is not
            // allowed. FAIL is kept for a real target that is not at tier 1.
            if (stonePlayer == null || !stonePlayer.getAbilities().mayBuild) return InteractionResult.PASS;
            if (stone.tier() != 1) return InteractionResult.FAIL;
            // On the client SUCCESS is returned without promoting anything. The server alone calls
            // promote, and it can still answer FAIL there.
            if (!context.getLevel().isClientSide()) {
                // The kit is used up only after promote succeeds, and never for players with
                // infinite materials.
                if (!stone.promote(stonePlayer, MachineTier.INDUSTRIAL)) return InteractionResult.FAIL;
                if (!stonePlayer.hasInfiniteMaterials()) context.getItemInHand().shrink(1);
            }
            return InteractionResult.SUCCESS;
        }
        // The controller gets its new tier as the plain int 2, where the stone case passes
        // MachineTier.INDUSTRIAL.
        if (context.getLevel().getBlockEntity(context.getClickedPos()) instanceof QuantumControllerBlockEntity controller) {
            Player p = context.getPlayer();
            if (p == null || !p.getAbilities().mayBuild) return InteractionResult.PASS;
            if (controller.tier() != 1) return InteractionResult.FAIL;
            if (!context.getLevel().isClientSide()) {
                if (!controller.promote(p, 2)) return InteractionResult.FAIL;
                if (!p.hasInfiniteMaterials()) context.getItemInHand().shrink(1);
            }
            return InteractionResult.SUCCESS;
        }
        // StorageStructure.base maps the clicked position to a storage block entity or null. Null
        // skips to the cell case.
        QuantumStorageBlockEntity storage = StorageStructure.base(context.getLevel(), context.getClickedPos());
        if (storage != null) {
            Player p = context.getPlayer();
            Level l = context.getLevel();
            if (p == null || !p.getAbilities().mayBuild) return InteractionResult.PASS;
            if (storage.tier() != 1) return InteractionResult.FAIL;
            if (!l.isClientSide()) {
                // A failed promotion sends the storage "space" overlay message and keeps the kit.
                if (!storage.promote(p, 2)) {
                    p.sendOverlayMessage(Component.translatable("message.renrovel.storage.space"));
                    return InteractionResult.FAIL;
                }
                if (!p.hasInfiniteMaterials()) context.getItemInHand().shrink(1);
            }
            return InteractionResult.SUCCESS;
        }
        // The cell's tier comes from the TIER property of the controller's block state, not from a
        // tier() method.
        QuantumCellBlockEntity cell = QuantumCellStructure.controller(context.getLevel(), context.getClickedPos());
        if (cell != null) {
            Player p = context.getPlayer();
            Level l = context.getLevel();
            if (p == null || !p.getAbilities().mayBuild) return InteractionResult.PASS;
            if (cell.getBlockState().getValue(QuantumCellBlock.TIER) != 1) return InteractionResult.FAIL;
            if (!l.isClientSide()) {
                // A failed cell promotion tells the player to build the structure first, and the
                // kit stays in hand.
                if (!cell.promote(p, 2)) {
                    p.sendOverlayMessage(Component.translatable("message.renrovel.cell.build_first"));
                    return InteractionResult.FAIL;
                }
                if (!p.hasInfiniteMaterials()) {
                    context.getItemInHand().shrink(1);
                }
            }
            return InteractionResult.SUCCESS;
        }
        // The null-player check sits inside the condition. With no player, this case and each
        // later one is skipped, and the method ends at the final PASS.
        if (context.getPlayer() != null && context.getLevel().getBlockEntity(context.getClickedPos()) instanceof QuantumCultivatorBlockEntity cultivator) {
            Player p = context.getPlayer();
            Level l = context.getLevel();
            if (!p.getAbilities().mayBuild) return InteractionResult.PASS;
            if (cultivator.getBlockState().getValue(QuantumCultivatorBlock.TIER) != 1) return InteractionResult.FAIL;
            if (!l.isClientSide()) {
                if (!cultivator.promote(p, MachineTier.INDUSTRIAL)) return InteractionResult.FAIL;
                if (!p.hasInfiniteMaterials()) context.getItemInHand().shrink(1);
                // The confirmation is sent only after a successful promotion, whether or not a kit
                // was used up.
                p.sendOverlayMessage(Component.translatable("message.renrovel.cultivator_promoted_industrial"));
            }
            return InteractionResult.SUCCESS;
        }
        if (context.getPlayer() != null && context.getLevel().getBlockEntity(context.getClickedPos()) instanceof QuantumFurnaceBlockEntity furnace) {
            Player p = context.getPlayer();
            Level l = context.getLevel();
            if (!p.getAbilities().mayBuild) return InteractionResult.PASS;
            if (furnace.getBlockState().getValue(QuantumFurnaceBlock.TIER) != 1) return InteractionResult.FAIL;
            if (!l.isClientSide()) {
                if (!furnace.promote(p, MachineTier.INDUSTRIAL)) return InteractionResult.FAIL;
                if (!p.hasInfiniteMaterials()) context.getItemInHand().shrink(1);
                p.sendOverlayMessage(Component.translatable("message.renrovel.furnace_promoted_industrial"));
            }
            return InteractionResult.SUCCESS;
        }
        if (context.getPlayer() != null && context.getLevel().getBlockEntity(context.getClickedPos()) instanceof QuantumCrusherBlockEntity crusher) {
            Player p = context.getPlayer();
            Level l = context.getLevel();
            if (!p.getAbilities().mayBuild) return InteractionResult.PASS;
            if (crusher.getBlockState().getValue(QuantumCrusherBlock.TIER) != 1) return InteractionResult.FAIL;
            if (!l.isClientSide()) {
                if (!crusher.promote(p, MachineTier.INDUSTRIAL)) return InteractionResult.FAIL;
                if (!p.hasInfiniteMaterials()) context.getItemInHand().shrink(1);
                p.sendOverlayMessage(Component.translatable("message.renrovel.crusher_promoted_industrial"));
            }
            return InteractionResult.SUCCESS;
        }
        // The player and level are read once here and shared by the infuser and generator cases.
        Player player = context.getPlayer();
        Level level = context.getLevel();
        if (player != null && level.getBlockEntity(context.getClickedPos()) instanceof QuantumInfuserBlockEntity infuser) {
            if (!player.getAbilities().mayBuild) return InteractionResult.PASS;
            // The infuser's tier is read through core() and compared with MachineTier.BASIC rather
            // than the number 1.
            if (infuser.core().tier() != MachineTier.BASIC) return InteractionResult.FAIL;
            if (!level.isClientSide()) {
                if (!infuser.promote(player, MachineTier.INDUSTRIAL)) return InteractionResult.FAIL;
                if (!player.hasInfiniteMaterials()) context.getItemInHand().shrink(1);
                player.sendOverlayMessage(Component.translatable("message.renrovel.promoted_industrial"));
            }
            return InteractionResult.SUCCESS;
        }
        // The build check is part of the match here, so a player who may not build falls through
        // to the final PASS.
        if (player != null && player.getAbilities().mayBuild
                && level.getBlockEntity(context.getClickedPos()) instanceof CombustionGeneratorBlockEntity generator) {
            // Unlike the other cases, a wrong tier here also sends "already industrial", but only
            // from the server.
            if (generator.getBlockState().getValue(CombustionGeneratorBlock.TIER) != 1) {
                if (!level.isClientSide()) player.sendOverlayMessage(Component.translatable("message.renrovel.already_industrial"));
                return InteractionResult.FAIL;
            }
            if (!level.isClientSide()) {
                if (!generator.promoteToIndustrial(player)) return InteractionResult.FAIL;
                // In this case, whether the kit is used up depends on the instabuild ability
                // instead of hasInfiniteMaterials.
                if (!player.getAbilities().instabuild) context.getItemInHand().shrink(1);
                player.sendOverlayMessage(Component.translatable("message.renrovel.promoted_industrial"));
            }
            return InteractionResult.SUCCESS;
        }
        // Nothing matched, so the item does nothing and other handling may take over.
        return InteractionResult.PASS;
    }
}
