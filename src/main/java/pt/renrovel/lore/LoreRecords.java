/*
 * Gives the E-01 written book to a player once the world timeline records a victory, and keeps the
 * "e01" criterion of the portal dossier advancement in line with the recovered E-01 record
 * advancement. recordIgnition hands out the book and grants the record only while the record is
 * incomplete. After that, and on every join, reconcileProof awards the dossier criterion whenever
 * the record is complete but the criterion is not.
 */
package pt.renrovel.lore;

import java.util.List;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.util.Prediction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.WrittenBookContent;

import pt.renrovel.RenroVel;

/** Issues the recovered E-01 field log and keeps the portal dossier in step with it. */
public final class LoreRecords {
    /**
     * One id serves both to test and to grant the record advancement.
     */
    private static final String RECORD = "lore/recovered_e01";

    /** After a victory, gives the E-01 log book once and grants its record advancement. */
    public static void recordIgnition(ServerPlayer player) {
        // Victory is world-wide, so the check does not depend on which player defeated the
        // intruder.
        if (!FractureTimeline.get(player.level().getServer()).hasVictory()) return;
        var server = player.level().getServer();
        var entry = server.getAdvancements().get(RenroVel.id(RECORD));
        if (entry == null) return;
        // A completed record means the book was already given, so repeated calls only reconcile
        // the dossier and never hand out a second copy.
        if (player.getAdvancements().getOrStartProgress(entry).isDone()) {
            reconcileProof(player);
            return;
        }

        ItemStack book = new ItemStack(Items.WRITTEN_BOOK);
        var identity = new CompoundTag();
        // Marks the book with a custom data tag in addition to its name and content.
        identity.putString("quantum_archive", "e01");
        book.set(DataComponents.CUSTOM_DATA, CustomData.of(identity));
        book.set(DataComponents.ITEM_NAME, Component.translatable("item.renrovel.log.e01"));
        // Title and author are both "E-01"; the two pages are translatable components.
        book.set(DataComponents.WRITTEN_BOOK_CONTENT, new WrittenBookContent(
                Filterable.passThrough("E-01"), "E-01", 0,
                List.of(page("e01", 1), page("e01", 2)), true));
        // Puts the book in the inventory, dropping it near the player if there is no room.
        player.getInventory().placeItemBackInInventory(book, Prediction.SERVER_ONLY);
        // Granted before reconcileProof so the record already counts as done when that method
        // checks it.
        IncursionEvents.award(player, RECORD);
        reconcileProof(player);
    }

    /** Awards the portal dossier's e01 criterion once the recovered E-01 record is complete. */
    public static void reconcileProof(ServerPlayer player) {
        var server = player.level().getServer();
        var ignition = server.getAdvancements().get(RenroVel.id(RECORD));
        if (ignition == null || !player.getAdvancements().getOrStartProgress(ignition).isDone()) return;
        var dossier = server.getAdvancements().get(RenroVel.id("lore/portal_dossier"));
        // Null when the dossier is missing or has no "e01" criterion; the criterion is awarded
        // only if it is not yet done.
        var proof = dossier == null ? null : player.getAdvancements().getOrStartProgress(dossier).getCriterion("e01");
        if (proof != null && !proof.isDone()) player.getAdvancements().award(dossier, "e01");
    }

    public static void initialize() {
        // Running on every join lets players whose record was completed earlier receive the
        // dossier criterion.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> reconcileProof(handler.player));
    }

    private static Filterable<Component> page(String id, int page) {
        // For example, page("e01", 2) gives the key "book.renrovel.log.e01.2".
        return Filterable.passThrough(Component.translatable("book.renrovel.log." + id + "." + page));
    }

    private LoreRecords() {}
}
