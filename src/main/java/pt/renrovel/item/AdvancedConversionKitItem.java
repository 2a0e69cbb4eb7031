/*
 * Upgrades a tier-2 machine, controller, cell, storage, infuser or generator to tier 3 when the
 * kit is used on it. useOn tries each kind of target in a fixed order and acts on the first that
 * matches the clicked position. Several targets are found through structure lookups that map the
 * clicked position to a base or controller block entity. Each branch returns PASS when there is no
 * player or the player may not build, and FAIL when the target is not at tier 2. The branch then
 * promotes on the server only, and one kit is consumed unless the player is exempt.
 */
package pt.renrovel.item;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

import pt.renrovel.block.AdvancedGeneratorStructure;
import pt.renrovel.block.AdvancedInfuserStructure;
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

/** Promotes a tier-2 machine or structure to tier 3. */
public final class AdvancedConversionKitItem extends Item {
	public AdvancedConversionKitItem(Properties properties) {
		super(properties);
	}

	@Override
	public InteractionResult useOn(UseOnContext context) {
		// Shape of every branch: the permission check gives PASS so other handlers may act, and a
		// wrong tier gives FAIL. The client returns SUCCESS after these checks without promoting,
		// and the server result decides the real outcome.
		if (context.getLevel().getBlockEntity(context.getClickedPos()) instanceof StoneBlockEntity stone) {
			Player stonePlayer = context.getPlayer();
			if (stonePlayer == null || !stonePlayer.getAbilities().mayBuild) return InteractionResult.PASS;
			if (stone.tier() != 2) return InteractionResult.FAIL;
			if (!context.getLevel().isClientSide()) {
				// The kit is consumed only after promote reports success, so a failed promotion
				// keeps the item.
				if (!stone.promote(stonePlayer, MachineTier.QUANTUM)) return InteractionResult.FAIL;
				if (!stonePlayer.hasInfiniteMaterials()) context.getItemInHand().shrink(1);
			}
			return InteractionResult.SUCCESS;
		}
		if (context.getLevel().getBlockEntity(context.getClickedPos()) instanceof QuantumControllerBlockEntity controller) {
			Player p = context.getPlayer();
			if (p == null || !p.getAbilities().mayBuild) return InteractionResult.PASS;
			if (controller.tier() != 2) return InteractionResult.FAIL;
			if (!context.getLevel().isClientSide()) {
				if (!controller.promote(p, 3)) return InteractionResult.FAIL;
				if (!p.hasInfiniteMaterials()) context.getItemInHand().shrink(1);
			}
			return InteractionResult.SUCCESS;
		}
		// StorageStructure.base gives the storage block entity tied to the clicked position, or
		// null. Null moves on to the next kind of target.
		QuantumStorageBlockEntity storage = StorageStructure.base(context.getLevel(), context.getClickedPos());
		if (storage != null) {
			Player p = context.getPlayer(); Level l = context.getLevel();
			if (p == null || !p.getAbilities().mayBuild) return InteractionResult.PASS;
			if (storage.tier() != 2) return InteractionResult.FAIL;
			if (!l.isClientSide()) {
				// A storage promotion can fail on the server. The player then sees the storage
				// space message and the kit is kept.
				if (!storage.promote(p, 3)) { p.sendOverlayMessage(Component.translatable("message.renrovel.storage.space")); return InteractionResult.FAIL; }
				if (!p.hasInfiniteMaterials()) context.getItemInHand().shrink(1);
			}
			return InteractionResult.SUCCESS;
		}
		QuantumCellBlockEntity cell = QuantumCellStructure.controller(context.getLevel(), context.getClickedPos());
		if (cell != null) {
			Player p = context.getPlayer(); Level l = context.getLevel();
			if (p == null || !p.getAbilities().mayBuild) return InteractionResult.PASS;
			// The cell's tier is read from the controller's block state property rather than from
			// the block entity.
			if (cell.getBlockState().getValue(QuantumCellBlock.TIER) != 2) return InteractionResult.FAIL;
			if (!l.isClientSide()) {
				if (!cell.promote(p, 3)) { p.sendOverlayMessage(Component.translatable("message.renrovel.cell.build_first")); return InteractionResult.FAIL; }
				if (!p.hasInfiniteMaterials()) context.getItemInHand().shrink(1);
			}
			return InteractionResult.SUCCESS;
		}
		// Here the null-player check is folded into the match condition. Without a player, these
		// machine branches are skipped rather than returning PASS.
		if (context.getPlayer() != null && context.getLevel().getBlockEntity(context.getClickedPos()) instanceof QuantumCultivatorBlockEntity cultivator) {
			Player p = context.getPlayer(); Level l = context.getLevel();
			if (!p.getAbilities().mayBuild) return InteractionResult.PASS;
			if (cultivator.getBlockState().getValue(QuantumCultivatorBlock.TIER) != 2) return InteractionResult.FAIL;
			if (!l.isClientSide()) {
				if (!cultivator.promote(p, MachineTier.QUANTUM)) return InteractionResult.FAIL;
				if (!p.hasInfiniteMaterials()) context.getItemInHand().shrink(1);
				p.sendOverlayMessage(Component.translatable("message.renrovel.cultivator_promoted_advanced"));
			}
			return InteractionResult.SUCCESS;
		}
		if (context.getPlayer() != null && context.getLevel().getBlockEntity(context.getClickedPos()) instanceof QuantumFurnaceBlockEntity furnace) {
			Player p = context.getPlayer(); Level l = context.getLevel();
			if (!p.getAbilities().mayBuild) return InteractionResult.PASS;
			if (furnace.getBlockState().getValue(QuantumFurnaceBlock.TIER) != 2) return InteractionResult.FAIL;
			if (!l.isClientSide()) {
				if (!furnace.promote(p, MachineTier.QUANTUM)) return InteractionResult.FAIL;
				if (!p.hasInfiniteMaterials()) context.getItemInHand().shrink(1);
				p.sendOverlayMessage(Component.translatable("message.renrovel.furnace_promoted_advanced"));
			}
			return InteractionResult.SUCCESS;
		}
		if (context.getPlayer() != null && context.getLevel().getBlockEntity(context.getClickedPos()) instanceof QuantumCrusherBlockEntity crusher) {
			Player p = context.getPlayer(); Level l = context.getLevel();
			if (!p.getAbilities().mayBuild) return InteractionResult.PASS;
			if (crusher.getBlockState().getValue(QuantumCrusherBlock.TIER) != 2) return InteractionResult.FAIL;
			if (!l.isClientSide()) {
				if (!crusher.promote(p, MachineTier.QUANTUM)) return InteractionResult.FAIL;
				if (!p.hasInfiniteMaterials()) context.getItemInHand().shrink(1);
				p.sendOverlayMessage(Component.translatable("message.renrovel.crusher_promoted_advanced"));
			}
			return InteractionResult.SUCCESS;
		}
		// The infuser branch compares against MachineTier.INDUSTRIAL instead of the number 2.
		QuantumInfuserBlockEntity infusion = AdvancedInfuserStructure.base(context.getLevel(), context.getClickedPos());
		if (infusion != null) {
			Player p = context.getPlayer(); Level l = context.getLevel();
			if (p == null || !p.getAbilities().mayBuild) return InteractionResult.PASS;
			if (infusion.core().tier() != MachineTier.INDUSTRIAL) return InteractionResult.FAIL;
			// canConvert is checked on both sides, so the client also returns FAIL when space is
			// missing. The message is sent only from the server to avoid sending it twice.
			if (!AdvancedInfuserStructure.canConvert(l, infusion.getBlockPos(), infusion.getBlockState(), p)) { if (!l.isClientSide()) p.sendOverlayMessage(Component.translatable("message.renrovel.infuser_multiblock_space")); return InteractionResult.FAIL; }
			if (!l.isClientSide()) { if (!infusion.promote(p, MachineTier.QUANTUM)) return InteractionResult.FAIL; if (!p.hasInfiniteMaterials()) context.getItemInHand().shrink(1); p.sendOverlayMessage(Component.translatable("message.renrovel.promoted_advanced")); }
			return InteractionResult.SUCCESS;
		}
		// This is the last target. If the position resolves to no generator base either, the kit
		// does nothing and returns PASS.
		Player player = context.getPlayer();
		Level level = context.getLevel();
		CombustionGeneratorBlockEntity base = AdvancedGeneratorStructure.base(level, context.getClickedPos());
		if (player == null || !player.getAbilities().mayBuild || base == null) return InteractionResult.PASS;
		int tier = base.getBlockState().getValue(CombustionGeneratorBlock.TIER);
		if (tier != 2) {
			// For example, tier 3 shows the "already advanced" message, while tier 1 (or any other
			// tier that is not 2 or 3) shows the "requires industrial" message.
			if (!level.isClientSide()) player.sendOverlayMessage(Component.translatable(tier == 3 ? "message.renrovel.already_advanced" : "message.renrovel.requires_industrial"));
			return InteractionResult.FAIL;
		}
		// The extra space for the top part is checked before promoting, on both sides, so a
		// blocked build fails without consuming the kit.
		if (!AdvancedGeneratorStructure.canAddTop(level, base.getBlockPos(), base.getBlockState(), player)) {
			if (!level.isClientSide()) player.sendOverlayMessage(Component.translatable("message.renrovel.advanced_space"));
			return InteractionResult.FAIL;
		}
		if (!level.isClientSide()) {
			if (!base.promoteToAdvanced(player)) return InteractionResult.FAIL;
			// This branch exempts players with instabuild from consuming the kit, where the other
			// branches test hasInfiniteMaterials.
			if (!player.getAbilities().instabuild) context.getItemInHand().shrink(1);
			player.sendOverlayMessage(Component.translatable("message.renrovel.promoted_advanced"));
		}
		return InteractionResult.SUCCESS;
	}
}
