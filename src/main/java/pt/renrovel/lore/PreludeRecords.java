/*
 * Defines six prelude entries, m01 to m06. Each has an advancement under lore/prelude, an optional
 * item and a list of evidence advancement ids. reconcile awards an entry's "discovered" criterion
 * once the player holds its item, is in the Nether (m03 only), or has completed any of its
 * evidence advancements; it runs on every join. progress packs the completed entries into a
 * bitmask by their index in ALL, and known reads one bit back.
 */
package pt.renrovel.lore;

import java.util.List;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import pt.renrovel.RenroVel;

/** Tracks the prelude log milestones m01 to m06. */
public final class PreludeRecords {
    /**
     * A null item means holding an item can never prove that entry.
     */
    public record Entry(String id, int pages, Item item, List<String> evidence) {
        public Identifier advancement() { return RenroVel.id("lore/prelude/" + id); }
    }

    /**
     * The position in this list is the bit position in every mask, so reordering entries changes
     * what each mask means.
     */
    public static final List<Entry> ALL = List.of(
            new Entry("m01", 3, Items.REDSTONE, List.of("renrovel:guide/redstone")),
            new Entry("m02", 3, Items.AMETHYST_SHARD, List.of("renrovel:guide/amethyst_shard")),
            new Entry("m03", 3, null, List.of("minecraft:nether/root", "minecraft:story/enter_the_nether")),
            new Entry("m04", 3, Items.BLAZE_ROD, List.of("minecraft:nether/obtain_blaze_rod")),
            new Entry("m05", 3, Items.ENDER_EYE, List.of("minecraft:story/follow_ender_eye", "minecraft:story/enter_the_end")),
            new Entry("m06", 3, null, List.of("minecraft:end/kill_dragon")));

    public static boolean known(int mask, int index) {
        // Out-of-range indexes are false. For a mask of 5 (binary 101), indexes 0 and 2 are known
        // and index 1 is not.
        return index >= 0 && index < ALL.size() && (mask & (1 << index)) != 0;
    }

    public static int progress(ServerPlayer player) {
        int mask = 0;
        for (int i = 0; i < ALL.size(); i++) {
            // Bit i is set when entry i's advancement is done; six entries use bits 0 to 5.
            if (completed(player, ALL.get(i).advancement())) mask |= 1 << i;
        }
        return mask;
    }

    /** Awards "discovered" for each entry proven by a held item, being in the Nether, or a completed evidence advancement. */
    public static void reconcile(ServerPlayer player) {
        for (Entry entry : ALL) {
            if (completed(player, entry.advancement())) continue;
            // True if any inventory stack is the entry's item.
            boolean held = entry.item() != null && player.getInventory().contains(stack -> stack.is(entry.item()));
            // Being in the Nether right now counts as proof only for m03.
            boolean visitedNether = entry.id().equals("m03") && player.level().dimension().equals(Level.NETHER);
            // Evidence ids whose advancement is not loaded count as not completed.
            boolean recorded = entry.evidence().stream().anyMatch(id -> completed(player, Identifier.parse(id)));
            if (!held && !visitedNether && !recorded) continue;
            var advancement = player.level().getServer().getAdvancements().get(entry.advancement());
            // Skipped when the entry's own advancement is not loaded.
            if (advancement != null) player.getAdvancements().award(advancement, "discovered");
        }
    }

    private static boolean completed(ServerPlayer player, Identifier id) {
        var advancement = player.level().getServer().getAdvancements().get(id);
        // An unknown id counts as not completed.
        return advancement != null && player.getAdvancements().getOrStartProgress(advancement).isDone();
    }

    public static void initialize() {
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> reconcile(handler.player));
    }

    private PreludeRecords() {}
}
