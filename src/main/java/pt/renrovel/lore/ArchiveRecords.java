/*
 * Builds one fixed, ordered list of lore records: the prelude records from PreludeRecords, then
 * four archive logs and eight expedition records. Each record's position in that list is the bit
 * it uses in an int progress mask. progress builds that mask from the player's completed
 * advancements, and known reads it back. reconcile runs on every player join. For each unfinished
 * log or expedition record, it grants the record's advancement when the player holds the matching
 * evidence item or, for logs, when the dossier already shows that log as recovered.
 */
package pt.renrovel.lore;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

import pt.renrovel.RenroVel;

/** Stable reading order for all found lore; each index is a bit in the progress mask. */
public final class ArchiveRecords {
	/**
	 * Section 0 holds prelude records and section 1 holds archive logs and expedition records. For
	 * example, textKey(2) on log e01 gives "book.renrovel.log.e01.2".
	 */
	public record Entry(String id, int pages, int section, String textPrefix, String titleKey, Identifier advancement) {
		public String textKey(int page) {
			return textPrefix + id + "." + page;
		}

		/** Player-facing journey label. */
		public String stageKey() {
			return "gui.renrovel.journal.stage." + id;
		}

		/** Label for a record that has not been recovered yet. */
		public String lockedKey() {
			return "gui.renrovel.journal.locked." + id;
		}
	}

	/**
	 * Immutable and ordered; an entry's index here is its bit in every mask from progress and read
	 * by known, and bits are distinct only for indices below 32.
	 */
	public static final List<Entry> ALL;
	/** Prelude records first, then archive logs and expedition records. */
	private static final List<List<Entry>> SECTIONS;

	static {
		// The loop order sets the indices, so reordering or inserting records moves every later
		// record to a different bit.
		var all = new ArrayList<Entry>();
		for (var prelude : PreludeRecords.ALL)
			all.add(new Entry(prelude.id(), prelude.pages(), 0, "book.renrovel.prelude.",
				"item.renrovel.prelude." + prelude.id(), prelude.advancement()));
		// Archive logs have 2 pages each and their advancements live under lore/archive/.
		for (var id : List.of("e01", "a03", "l11", "a09"))
			all.add(new Entry(id, 2, 1, "book.renrovel.log.", "item.renrovel.log." + id, RenroVel.id("lore/archive/" + id)));
		// Expedition records have 3 pages each and their advancements live under lore/expedition/.
		for (var id : List.of("listening_station", "survey_refuge", "ash_condenser", "ember_archive", "horizon_observatory", "broken_anchor", "resonance_garden", "suspended_archive"))
			all.add(new Entry(id, 3, 1, "book.renrovel.expedition.", "item.renrovel.expedition." + id, RenroVel.id("lore/expedition/" + id)));
		ALL = List.copyOf(all);
		// Both sections are views of ALL split at the prelude count: with N prelude records,
		// section 0 is indices 0..N-1 and section 1 is N..N+11.
		SECTIONS = List.of(ALL.subList(0, PreludeRecords.ALL.size()), ALL.subList(PreludeRecords.ALL.size(), ALL.size()));
	}

	public static List<Entry> sectionEntries(int section) {
		// Any section other than 0 or 1 gets an empty list instead of an exception.
		return section >= 0 && section < SECTIONS.size() ? SECTIONS.get(section) : List.of();
	}

	public static boolean known(int mask, int index) {
		// The bounds test rejects negative or too-large indices; for example, with mask 0b101,
		// index 2 is known and index 1 is not.
		return index >= 0 && index < ALL.size() && (mask & (1 << index)) != 0;
	}

	public static int progress(ServerPlayer player) {
		var mask = 0;
		// An advancement that is not loaded on the server counts as not completed, so its bit
		// stays 0.
		for (var index = 0; index < ALL.size(); index++) if (completed(player, ALL.get(index).advancement())) mask |= 1 << index;
		return mask;
	}

	/** Awards records whose evidence is held or that were already recovered through the dossier. */
	public static void reconcile(ServerPlayer player) {
		// Without the dossier advancement no log can count as recovered, but held evidence still
		// grants records.
		var root = player.level().getServer().getAdvancements().get(RenroVel.id("lore/portal_dossier"));
		var progress = root == null ? null : player.getAdvancements().getOrStartProgress(root);
		// Only logs and expedition records are reconciled; prelude records are never granted here.
		for (var entry : sectionEntries(1)) {
			if (completed(player, entry.advancement())) continue;
			// Expedition records are proven by tagged paper, and logs by a tagged written book.
			var field = entry.textPrefix().equals("book.renrovel.expedition.");
			var held = false;
			// The inventory scan stops at the first matching stack.
			for (var stack : player.getInventory())
				if (isEvidence(stack, entry.id(), field)) { held = true; break; }
			var recovered = false;
			// Only logs can be recovered through a dossier criterion named by the log id, and e01
			// can also come from its own recovered_e01 advancement.
			if (!field) {
				var criterion = progress == null ? null : progress.getCriterion(entry.id());
				recovered = criterion != null && criterion.isDone();
				if (entry.id().equals("e01")) recovered |= completed(player, RenroVel.id("lore/recovered_e01"));
			}
			if (!held && !recovered) continue;
			var advancement = player.level().getServer().getAdvancements().get(entry.advancement());
			if (advancement == null) continue;
			// Every criterion is awarded, so the advancement completes however many criteria it
			// defines.
			for (var criterion : advancement.value().criteria().keySet())
				player.getAdvancements().award(advancement, criterion);
		}
	}

	private static boolean isEvidence(ItemStack stack, String id, boolean field) {
		// The item type is checked first, so a tag on the wrong item never counts.
		if (!stack.is(field ? Items.PAPER : Items.WRITTEN_BOOK)) return false;
		var tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
		// The custom-data key depends on the kind of record, and its string must equal the record
		// id exactly.
		return tag.getStringOr(field ? "expedition_record" : "quantum_archive", "").equals(id);
	}

	private static boolean completed(ServerPlayer player, Identifier id) {
		// An unknown advancement id gives false rather than an error.
		var advancement = player.level().getServer().getAdvancements().get(id);
		return advancement != null && player.getAdvancements().getOrStartProgress(advancement).isDone();
	}

	public static void initialize() {
		// Reconciling on each join catches evidence picked up or dossier progress made in earlier
		// sessions.
		ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> reconcile(handler.player));
	}

	private ArchiveRecords() {}
}
