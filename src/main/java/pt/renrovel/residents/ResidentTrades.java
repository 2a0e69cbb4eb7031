/*
 * Builds resident merchant offers and two special items. create picks five offers by job from the
 * sale helper (emeralds plus a material for an item) and the buy helper (a material for one
 * emerald), then appends the job's record offer. record builds a named paper whose name, lore and
 * custom data all come from the job. entryCompass builds a compass aimed at a fixed spot in the
 * quantum dimension.
 */
package pt.renrovel.residents;

import java.util.Locale;
import java.util.Optional;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.LodestoneTracker;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.ItemLike;

import pt.renrovel.RenroVel;
import pt.renrovel.crafting.Autocrafting;
import pt.renrovel.dimension.DimensionMaterials;
import pt.renrovel.dimension.QuantumDimension;

public final class ResidentTrades {
	/**
	 * price emeralds plus amount of the material buy result; the offer allows uses trades, gives
	 * the merchant 3 experience and has a price multiplier of 0.
	 */
	private static MerchantOffer sale(
		final int price,
		final ItemLike material,
		final int amount,
		final ItemStack result,
		final int uses
	) {
		return new MerchantOffer(
			new ItemCost(Items.EMERALD, price),
			Optional.of(new ItemCost(material, amount)),
			result,
			uses,
			3,
			0
		);
	}

	/**
	 * amount of the material buys one emerald, with no second cost: uses trades, 2 experience,
	 * price multiplier 0.
	 */
	private static MerchantOffer buy(
		final ItemLike material,
		final int amount,
		final int uses
	) {
		return new MerchantOffer(
			new ItemCost(material, amount),
			new ItemStack(Items.EMERALD),
			uses,
			2,
			0
		);
	}

	/**
	 * The display name key uses the enum ordinal while the lore keys use job.id, so reordering the
	 * job constants changes a job's name and record code but not its lore.
	 */
	public static ItemStack record(final ResidentJob job) {
		var result = new ItemStack(Items.PAPER);
		result.set(
			DataComponents.CUSTOM_NAME,
			Component.translatable(
				"item.renrovel.resident_record." + job.ordinal()
			)
		);

		// Exactly three lore lines, keys dialogue.renrovel.<id>.0 to .2.
		result.set(
			DataComponents.LORE,
			new ItemLore(
				IntStream.range(0, 3).mapToObj(
					index -> Component.translatable(
						"dialogue.renrovel."
							+ job.id
							+ "."
							+ index
					)
				).toList()
			)
		);

		// The record code is the ordinal plus five, zero-padded to two digits with a fixed locale
		// so the digits don't depend on the default locale: ordinal 0 gives Q-05, ordinal 7 gives
		// Q-12.
		var data = new CompoundTag();
		data.putString(
			"quantum_record",
			"Q-" + String.format(Locale.ROOT, "%02d", job.ordinal() + 5)
		);

		result.set(DataComponents.CUSTOM_DATA, CustomData.of(data));

		return result;
	}

	public static ItemStack entryCompass() {
		var result = new ItemStack(Items.COMPASS);
		result.set(
			DataComponents.CUSTOM_NAME,
			Component.translatable("item.renrovel.entry_compass")
		);

		// Targets block 960, 118, 0 in the quantum dimension; false is the tracker's tracked flag,
		// so the compass keeps this target even though no lodestone stands there.
		result.set(
			DataComponents.LODESTONE_TRACKER,
			new LodestoneTracker(
				Optional.of(
					GlobalPos.of(
						QuantumDimension.KEY,
						new BlockPos(960, 118, 0)
					)
				),
				false
			)
		);

		return result;
	}

	public static MerchantOffers create(final ResidentJob job) {
		var result = new MerchantOffers();

		// A switch statement with no default: a job without a case here adds no offers and ends up
		// with only the record offer below.
		switch (job) {
			case QUANTUM_CULTIVATOR -> {
				result.add(buy(Items.WHEAT, 32, 8));
				result.add(
					new MerchantOffer(
						new ItemCost(Items.EMERALD, 2),
						new ItemStack(Items.BREAD, 8),
						8,
						2,
						0
					)
				);
				result.add(
					sale(
						4,
						Items.BONE_MEAL,
						8,
						new ItemStack(DimensionMaterials.LEAVES, 8),
						4
					)
				);
				result.add(
					sale(
						4,
						Items.BONE,
						8,
						new ItemStack(Items.BONE_MEAL, 16),
						4
					)
				);
				result.add(
					sale(
						5,
						DimensionMaterials.SHARD,
						4,
						new ItemStack(DimensionMaterials.MOSS, 8),
						4
					)
				);
			}

			case FRAGMENT_CARTOGRAPHER -> {
				result.add(buy(Items.PAPER, 32, 8));
				result.add(sale(8, Items.COMPASS, 1, entryCompass(), 2));
				result.add(
					sale(
						8,
						DimensionMaterials.SHARD,
						8,
						new ItemStack(Items.ENDER_PEARL, 2),
						4
					)
				);
				result.add(
					sale(4, Items.PAPER, 8, new ItemStack(Items.MAP, 2), 4)
				);
				result.add(
					sale(6, Items.COPPER_INGOT, 8, new ItemStack(
						Items.SPYGLASS), 2)
				);
			}

			case QUANTUM_ARCHIVIST -> {
				result.add(buy(Items.BOOK, 4, 4));
				result.add(
					sale(6, Items.PAPER, 24, new ItemStack(Items.BOOK, 4), 4)
				);
				result.add(
					sale(
						20,
						DimensionMaterials.SHARD,
						8,
						new ItemStack(Autocrafting.BLANK, 4),
						4
					)
				);
				result.add(
					sale(8, Items.AMETHYST_SHARD, 4, new ItemStack(Items.NAME_TAG), 2)
				);
				result.add(
					sale(12, Items.ENDER_PEARL, 1, new ItemStack(Items.ENDER_EYE), 4)
				);
			}

			case ENERGY_TECHNICIAN -> {
				result.add(buy(DimensionMaterials.SHARD, 24, 8));
				result.add(
					sale(4, Items.COPPER_INGOT, 8, new ItemStack(
						RenroVel.QUANTUM_CABLE,
						2
					), 8)
				);
				result.add(
					sale(12, Items.REDSTONE, 8, new ItemStack(RenroVel.EFFICIENCY_MODULE), 4)
				);
				result.add(sale(16, DimensionMaterials.SHARD, 8, new ItemStack(
					RenroVel.QUANTUM_CRYSTAL), 4));
				result.add(
					sale(
						6,
						Items.GLASS,
						16,
						new ItemStack(
							DimensionMaterials.GLASS,
							8
						),
						4
					)
				);
			}

			case QUANTUM_SMITH -> {
				result.add(buy(Items.IRON_INGOT, 16, 4));
				result.add(
					sale(
						6,
						Items.COPPER_INGOT,
						16,
						new ItemStack(
							DimensionMaterials.METAL,
							8
						),
						4
					)
				);
				result.add(sale(16, Items.IRON_INGOT, 8, new ItemStack(
					RenroVel.CAPACITY_MODULE), 4));
				result.add(
					sale(12, Items.REDSTONE, 8, new ItemStack(RenroVel.SPEED_MODULE), 4)
				);
				result.add(sale(8, Items.IRON_INGOT, 8, new ItemStack(
					Items.ANVIL), 2));
			}
		}

		// Appended after the switch for any job, so it is the last offer: 4 emeralds plus 1 paper
		// buy the record, one use only.
		result.add(sale(4, Items.PAPER, 1, record(job), 1));

		return result;
	}

	private ResidentTrades() {
	}
}
