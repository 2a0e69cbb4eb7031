/*
 * Server and client menu for an enchanting chamber, made of a target-item slot, a shard slot, the
 * player's inventory and six synced data slots. refresh copies the chamber's energy, assembly
 * progress, structure validity, commissioning flag and a target-item revision counter into the
 * data slots before each broadcast. When the menu is built without a chamber, refresh does nothing
 * and those slots change only through menu synchronisation. catalog lists the enchantments the
 * target can still take, and plan checks a list of choices and sums their energy, shard and level
 * costs. enchant checks the revision again, re-plans and checks affordability, then consumes
 * resources and swaps in the enchanted copy, so a selection made against an item that has since
 * changed is refused.
 */
package pt.renrovel.enchanting;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.minecraft.advancements.triggers.CriteriaTriggers;
import net.minecraft.core.Holder;
import net.minecraft.core.IdMap;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.tags.EnchantmentTags;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.item.enchantment.ItemEnchantments;

import pt.renrovel.dimension.DimensionMaterials;

public final class ChamberMenu extends AbstractContainerMenu {
    public static final int ASSEMBLE = 3;
    /**
     * Energy charged per added level, plus one extra unit for a treasure enchantment.
     */
    public static final int MIN_ENCHANT_ENERGY = 2_048;
    /**
     * Cap on choices in one request, also used as the list length limit when decoding a selection
     * payload.
     */
    public static final int MAX_CHOICES = 64;
    public static final int ITEM_X = 202;
    public static final int SHARD_X = 261;
    public static final int INPUT_Y = 44;

    private final ChamberBlockEntity chamber;
    private final Player player;
    /**
     * Slot 0 holds the item to enchant and slot 1 holds void shards.
     */
    private final SimpleContainer items = new SimpleContainer(2);
    /**
     * Layout: 0 and 1 are the low and high energy halves, 2 is assembly progress, 3 is structure
     * validity, 4 is commissioning, and 5 is the target revision.
     */
    private final SimpleContainerData data = new SimpleContainerData(6);
    /**
     * Copy of the target as last seen by refresh, compared against the live slot to decide when to
     * bump the revision.
     */
    private ItemStack snapshot = ItemStack.EMPTY;

    /**
     * id is the enchantment's numeric id in the registry holder map, and level is the requested
     * final level, not an increment.
     */
    public record Choice(int id, int level) {
    }

    /**
     * min is the lowest level still offered, one above any level the item already has.
     */
    public record Entry(int id, Holder<Enchantment> enchantment, int min, int max) {
    }

    public record Cost(int energy, int shards, int levels) {
    }

    public ChamberMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, null);
    }

    /**
     * Menu slots 0 and 1 are added before the inventory, so the inventory starts at index 2, which
     * quickMoveStack relies on. The closing refresh fills the data slots at once.
     */
    public ChamberMenu(int containerId, Inventory inventory, ChamberBlockEntity chamber) {
        super(ChamberBlocks.MENU, containerId);
        this.chamber = chamber;
        player = inventory.player;
        // The target slot holds a single item.
        addSlot(new Slot(items, 0, ITEM_X, INPUT_Y) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return isTarget(stack);
            }

            @Override
            public int getMaxStackSize() {
                return 1;
            }
        });
        addSlot(new Slot(items, 1, SHARD_X, INPUT_Y) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return stack.is(DimensionMaterials.VOID_SHARD);
            }
        });
        addStandardInventorySlots(inventory, 8, 151);
        addDataSlots(data);
        refresh();
    }

    /**
     * Blank and enchanted books are accepted as targets whether or not an enchantment lists them
     * as supported.
     */
    private static boolean isBook(ItemStack stack) {
        return stack.is(Items.BOOK) || stack.is(Items.ENCHANTED_BOOK);
    }

    /**
     * A non-book qualifies when at least one registered enchantment supports it, found by scanning
     * the whole registry on every call.
     */
    private boolean isTarget(ItemStack stack) {
        return !stack.isEmpty() && (isBook(stack) || player.level().registryAccess()
                .lookupOrThrow(Registries.ENCHANTMENT)
                .listElements()
                .anyMatch(holder -> holder.value().isSupportedItem(stack)));
    }

    // Stored energy is split into low and high 16-bit halves across two data slots.
    public int energy() {
        // Masking each half with 0xFFFF keeps a negative slot value from spilling into the other
        // half. For example, slots 0x1234 and 0x0002 give 0x21234, which is 135732.
        return data.get(0)
                & 0xFFFF
                | (data.get(1) & 0xFFFF) << 16;
    }

    public int assembly() {
        return data.get(2);
    }

    public boolean validStructure() {
        return data.get(3) != 0;
    }

    public boolean assembling() {
        return data.get(4) != 0;
    }

    public int targetRevision() {
        // The revision wraps at 16 bits, so callers compare it only for equality.
        return data.get(5) & 0xFFFF;
    }

    public boolean formed() {
        return validStructure() && assembly() >= ChamberLayout.ASSEMBLY_TICKS;
    }

    public int shards() {
        return items.getItem(1).is(DimensionMaterials.VOID_SHARD)
                ? items.getItem(1).getCount()
                : 0;
    }

    public int levels() {
        return player.experienceLevel;
    }

    /**
     * Entry ids come from the same holder id map that plan reads with byId, so a client can send
     * them back as Choice ids.
     */
    public List<Entry> catalog() {
        ItemStack stack = items.getItem(0);
        if (stack.isEmpty()) {
            return List.of();
        }
        // For an enchanted book these are its stored enchantments, and for other items the ones
        // applied to the item.
        ItemEnchantments existing = EnchantmentHelper.getEnchantmentsForCrafting(stack);
        Registry<Enchantment> registry = player.level()
                .registryAccess()
                .lookupOrThrow(Registries.ENCHANTMENT);
        return registry.listElements()
                .filter(holder -> eligible(stack, existing, holder))
                .map(holder -> new Entry(registry.asHolderIdMap().getId(holder), holder,
                        minimum(existing, holder), holder.value().getMaxLevel()))
                .toList();
    }

    private static int minimum(ItemEnchantments existing, Holder<Enchantment> enchantment) {
        // Sharpness already at III with a minimum of 1 gives 4, and an absent enchantment (level
        // 0) gives max(1, 1) = 1.
        return Math.max(enchantment.value().getMinLevel(), existing.getLevel(enchantment) + 1);
    }

    private static boolean eligible(
            ItemStack stack,
            ItemEnchantments existing,
            Holder<Enchantment> enchantment) {
        // A book skips the support check. An enchantment already at its maximum drops out because
        // its minimum passes the maximum. Conflicts are checked against every existing enchantment
        // except the same one, so upgrading an enchantment is allowed.
        return (isBook(stack) || enchantment.value().isSupportedItem(stack))
                && minimum(existing, enchantment) <= enchantment.value().getMaxLevel()
                && existing.keySet().stream().allMatch(
                        old -> old.equals(enchantment) || Enchantment.areCompatible(old, enchantment));
    }

    private record Plan(Cost cost, List<EnchantmentInstance> entries) {
    }

    /**
     * Returns null for any invalid choice list rather than a partial plan, and both quote and
     * enchant treat null as refusal.
     */
    private Plan plan(List<Choice> choices) {
        ItemStack stack = items.getItem(0);
        if (stack.isEmpty() || choices.isEmpty() || choices.size() > MAX_CHOICES) {
            return null;
        }
        IdMap<Holder<Enchantment>> registry = player.level()
                .registryAccess()
                .lookupOrThrow(Registries.ENCHANTMENT)
                .asHolderIdMap();
        ItemEnchantments existing = EnchantmentHelper.getEnchantmentsForCrafting(stack);
        ArrayList<EnchantmentInstance> entries = new ArrayList<>(choices.size());
        HashSet<Integer> seen = new HashSet<>();
        int energy = 0;
        int shards = 0;
        int levels = 0;
        for (Choice choice : choices) {
            // Negative ids and repeated ids end the plan, so each enchantment appears at most
            // once.
            if (choice.id() < 0
                    || !seen.add(choice.id())) {
                return null;
            }
            Holder<Enchantment> enchantment = registry.byId(choice.id());
            // byId yields null for an unknown id. The last condition tests against choices earlier
            // in this same request, while eligible covers the item's existing enchantments.
            if (enchantment == null
                    || !eligible(stack, existing, enchantment)
                    || choice.level() < minimum(existing, enchantment)
                    || choice.level() > enchantment.value().getMaxLevel()
                    || entries.stream()
                            .anyMatch(
                                    entry -> !Enchantment.areCompatible(entry.enchantment(), enchantment))) {
                return null;
            }
            // Costs count only the levels added. Sharpness from II to V adds 3, which costs 3
            // levels, 6144 energy and (3+1)/2 = 2 shards. A treasure enchantment from 0 to 1 costs
            // 1 level, 4096 energy and 2 shards.
            int added = choice.level() - existing.getLevel(enchantment);
            boolean treasure = enchantment.is(EnchantmentTags.TREASURE);
            levels += added;
            energy += MIN_ENCHANT_ENERGY * (added + (treasure ? 1 : 0));
            // (added + 1) / 2 rounds half the added levels upward.
            shards += (added + 1) / 2 + (treasure ? 1 : 0);
            entries.add(new EnchantmentInstance(enchantment, choice.level()));
        }
        return new Plan(new Cost(energy, shards, levels), entries);
    }

    public Cost quote(List<Choice> choices) {
        Plan plan = plan(choices);
        return plan == null ? null : plan.cost();
    }

    public boolean affordable(Cost cost) {
        // Energy is always required, while a player with infinite materials skips the level and
        // shard checks.
        return cost != null
                && energy() >= cost.energy()
                && (player.hasInfiniteMaterials()
                || levels() >= cost.levels() && shards() >= cost.shards());
    }

    private void refresh() {
        if (chamber == null) {
            return;
        }
        // The stored charge is narrowed to int and split. The unsigned shift keeps the high half
        // free of sign bits.
        int charge = (int) chamber.energy().stored();
        data.set(0, charge & 0xFFFF);
        data.set(1, charge >>> 16);
        data.set(2, chamber.assembly());
        data.set(3, chamber.valid() ? 1 : 0);
        data.set(4, chamber.commissioning() ? 1 : 0);
        ItemStack target = items.getItem(0);
        // The snapshot is a copy, so changes made to the stack in the slot still show up as a
        // mismatch.
        if (!ItemStack.matches(snapshot, target)) {
            snapshot = target.copy();
            // Addition binds tighter than &, so this is (revision + 1) & 0xFFFF, and 0xFFFF wraps
            // to 0.
            data.set(5, targetRevision() + 1 & 0xFFFF);
        }
    }

    @Override
    public void broadcastChanges() {
        // Refreshing first makes the broadcast carry current chamber values.
        refresh();
        super.broadcastChanges();
    }

    @Override
    public boolean stillValid(Player player) {
        // Without a chamber the menu never closes itself for distance or access.
        return chamber == null || chamber.accessible(player);
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Only the ASSEMBLE button works, and only for the menu's own player while this menu is
        // still open and valid.
        if (id != ASSEMBLE
                || chamber == null
                || player != this.player
                || player.containerMenu != this
                || !stillValid(player)) {
            return false;
        }
        boolean started = chamber.startAssembly();
        // Broadcasts at once so the client sees the new assembly state even when starting failed.
        broadcastChanges();
        return started;
    }

    public boolean enchant(ServerPlayer player, int revision, List<Choice> choices) {
        if (chamber == null
                || player != this.player
                || player.containerMenu != this
                || !stillValid(player)) {
            return false;
        }
        // Refreshing first makes the revision reflect the current slot contents before the
        // comparison.
        refresh();
        if (revision != targetRevision()) {
            // Resends the current revision so the client can rebuild its selection.
            broadcastChanges();
            return false;
        }
        Plan plan = plan(choices);
        if (plan == null || !affordable(plan.cost()) || !chamber.canEnchant(player)) {
            return false;
        }
        Cost cost = plan.cost();
        ItemStack item = items.getItem(0);
        // A blank book becomes an enchanted book. Other items are copied, so the slot item stays
        // untouched until every check has passed.
        ItemStack enchanted = item.is(Items.BOOK)
                ? item.transmuteCopy(Items.ENCHANTED_BOOK)
                : item.copy();
        for (EnchantmentInstance entry : plan.entries()) {
            enchanted.enchant(entry.enchantment(), entry.level());
        }
        // A simulated extraction must return the exact cost before the real one. Otherwise nothing
        // is consumed and the prepared copy is dropped.
        if (chamber.energy()
                .extract(cost.energy(), true)
                != cost.energy()) {
            return false;
        }
        chamber.energy().extract(cost.energy(), false);
        boolean creative = player.hasInfiniteMaterials();
        // Level cost is charged through this call, with 0 for a player with infinite materials.
        player.onEnchantmentPerformed(item, creative ? 0 : cost.levels());
        if (!creative) {
            items.getItem(1).shrink(cost.shards());
        }
        items.setItem(0, enchanted);
        player.awardStat(Stats.ENCHANT_ITEM);
        // The trigger receives the full level cost even when no levels were taken.
        CriteriaTriggers.ENCHANTED_ITEM.trigger(player, enchanted, cost.levels());
        chamber.flash();
        broadcastChanges();
        return true;
    }

    @Override
    public void removed(Player player) {
        // Items in the two menu slots go back to the player only when a chamber is present.
        super.removed(player);
        if (chamber != null) {
            clearContainer(player, items);
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size()) {
            return ItemStack.EMPTY;
        }
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack before = stack.copy();
        boolean moved = index < 2
                ? moveItemStackTo(stack, 2, slots.size(), true)
                : stack.is(DimensionMaterials.VOID_SHARD)
                ? moveItemStackTo(stack, 1, 2, false)
                : isTarget(stack)
                && moveItemStackTo(stack, 0, 1, false);
        if (!moved) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        slot.onTake(player, stack);
        // Returns the pre-move copy, while EMPTY tells the caller nothing moved.
        return before;
    }
}
