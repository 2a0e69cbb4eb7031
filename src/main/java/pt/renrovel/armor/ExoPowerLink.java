/*
 * Lets a player wear a link item, kept in a player attachment outside the inventory, that moves
 * energy from one bound quantum cell into worn armor and held quantum tools. Sneak-using the item
 * on a cell or one of its parts stores the cell's dimension, position and link id in the item's
 * custom data. Each tick, transfer visits the armor slots and both hands in rotating order. It
 * resolves the cell only when something needs charge, keeps the cell's chunk ticketed, and moves
 * up to RATE energy. The resulting State is stored in a second attachment synced to the player.
 */
package pt.renrovel.armor;

import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentSyncPredicate;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import pt.renrovel.RenroVel;
import pt.renrovel.block.CellPartBlockEntity;
import pt.renrovel.block.QuantumCellBlockEntity;
import pt.renrovel.tools.QuantumToolItem;
import pt.renrovel.tools.ToolCharge;

/** A wearable link that charges worn armor and held quantum tools from a bound quantum cell. */
public final class ExoPowerLink {
    /**
     * Total energy the link may move per tick, shared by all targets.
     */
    public static final int RATE = 512;
    /**
     * The cell's chunk ticket covers radius 1 and is re-added every 20 server ticks while in use.
     */
    private static final int TICKET_RADIUS = 1, RENEW_TICKS = 20;
    private static final Identifier ID = RenroVel.id("exo_power_link");
    private static final TicketType SOURCE_TICKET = Registry.register(BuiltInRegistries.TICKET_TYPE,
            RenroVel.id("exo_cell_access"), new TicketType(60L, 30));
    public static final Item ITEM = Registry.register(BuiltInRegistries.ITEM, ID, new LinkItem(new Item.Properties()
            .setId(ResourceKey.create(Registries.ITEM, ID)).stacksTo(1)));
    /**
     * The equipped link: saved with the player, kept through death and synced only to its wearer.
     */
    private static final AttachmentType<ItemStack> SLOT = AttachmentRegistry.create(ID,
            builder -> builder.persistent(ItemStack.CODEC).copyOnDeath()
                    .syncWith(ItemStack.OPTIONAL_STREAM_CODEC, AttachmentSyncPredicate.targetOnly()));
    /**
     * Status as a State ordinal, synced only to its wearer and not saved; an absent value reads as
     * 0, which is EMPTY.
     */
    private static final AttachmentType<Integer> STATUS = AttachmentRegistry.create(RenroVel.id("exo_power_status"),
            builder -> builder.syncWith(ByteBufCodecs.VAR_INT, AttachmentSyncPredicate.targetOnly()));

    public enum State {
        EMPTY, UNBOUND, PAUSED, DIMENSION_MISSING, CONNECTING, LOST, INACTIVE, DEPLETED, READY, WAITING, CHARGING;
        public String translation() { return "link_" + name().toLowerCase(Locale.ROOT); }
    }
    public record Binding(Identifier dimension, BlockPos pos, UUID cell) { }
    private static final ArmorKind[] ARMOR_KINDS = ArmorKind.values();
    private static final State[] STATES = State.values();

    private static final class LinkItem extends Item {
        private LinkItem(Properties properties) { super(properties); }
        @Override public InteractionResult useOn(UseOnContext context) {
            Player player = context.getPlayer();
            if (player == null || !player.isSecondaryUseActive()) return InteractionResult.PASS;
            Level level = context.getLevel();
            var entity = level.getBlockEntity(context.getClickedPos());
            QuantumCellBlockEntity cell = entity instanceof QuantumCellBlockEntity root ? root :
                    entity instanceof CellPartBlockEntity part ? part.controller() : null;
            if (cell == null) return InteractionResult.PASS;
            // Only the server binds, and only if the player may interact at the cell; the use
            // still reports success once a cell was hit.
            if (player instanceof ServerPlayer serverPlayer && level.mayInteract(player, cell.getBlockPos())) {
                bind(context.getItemInHand(), cell);
                serverPlayer.getInventory().setChanged();
                serverPlayer.sendOverlayMessage(QuantumArmor.text("link_bound", cell.getBlockPos().toShortString()));
            }
            return InteractionResult.SUCCESS;
        }
    }

    public static void initialize() { }
    public static ItemStack equipped(Player player) { return player.getAttachedOrElse(SLOT, ItemStack.EMPTY); }
    static void equip(ServerPlayer player, ItemStack stack) {
        // Equipping an equal stack again leaves the attachment and status as they are.
        if (ItemStack.matches(equipped(player), stack)) return;
        // Stores a one-item copy of a link, or clears the slot for anything else.
        player.setAttached(SLOT, stack.is(ITEM) ? stack.copyWithCount(1) : null);
        State state = State.EMPTY;
        if (stack.is(ITEM)) {
            state = State.UNBOUND;
            // Before transfer runs, a bound link shows PAUSED or READY.
            if (binding(stack) != null) state = paused(stack) ? State.PAUSED : State.READY;
        }
        updateState(player, state);
    }
    public static State state(Player player) { return STATES[Math.clamp(player.getAttachedOrElse(STATUS, 0), 0, STATES.length - 1)]; }
    private static void updateState(ServerPlayer player, State state) {
        // Writes only on change; EMPTY removes the attachment, which then reads back as EMPTY
        // through the default 0.
        if (state(player) != state) player.setAttached(STATUS, state == State.EMPTY ? null : Integer.valueOf(state.ordinal()));
    }
    private static CompoundTag data(ItemStack stack) {
        // Returns a copy of the link's subtag, so edits take effect only once written back through
        // CustomData.update, as write and bind do.
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getCompoundOrEmpty("exo_power_link");
    }
    public static Binding binding(ItemStack stack) {
        return stack.is(ITEM) ? binding(data(stack)) : null;
    }
    private static Binding binding(CompoundTag data) {
        Identifier dimension = Identifier.tryParse(data.getStringOr("dimension", ""));
        Optional<Long> pos = data.getLong("position");
        // A missing or unparsable dimension or position, or a cell id that is not a valid UUID,
        // gives no binding.
        if (dimension == null || pos.isEmpty()) return null;
        try {
            return new Binding(dimension, BlockPos.of(pos.get()), UUID.fromString(data.getStringOr("cell", "")));
        } catch (IllegalArgumentException invalid) { return null; }
    }
    public static boolean paused(ItemStack stack) { return data(stack).getBooleanOr("paused", false); }
    static ItemStack toggle(ItemStack stack) {
        ItemStack copy = stack.copy();
        write(copy, "paused", !paused(stack));
        return copy;
    }
    private static void write(ItemStack stack, String key, boolean value) {
        CompoundTag data = data(stack);
        data.putBoolean(key, value);
        CustomData.update(DataComponents.CUSTOM_DATA, stack, root -> root.put("exo_power_link", data));
    }
    static void bind(ItemStack stack, QuantumCellBlockEntity cell) {
        CompoundTag data = data(stack);
        data.putString("dimension", cell.getLevel().dimension().identifier().toString());
        data.putLong("position", cell.getBlockPos().asLong());
        data.putString("cell", cell.ensureWearableLinkId().toString());
        data.remove("paused");
        CustomData.update(DataComponents.CUSTOM_DATA, stack, root -> root.put("exo_power_link", data));
    }

    public static void tick(ServerPlayer player) {
        ItemStack link = equipped(player);
        // Without a link, or while dead or spectating, the last status is left as is.
        if (!link.is(ITEM) || !player.isAlive() || player.isSpectator()) return;
        updateState(player, transfer(player, link));
    }
    private static State transfer(ServerPlayer player, ItemStack link) {
        CompoundTag linkData = data(link);
        if (linkData.getBooleanOr("paused", false)) return State.PAUSED;
        Binding wireless = binding(linkData);
        if (wireless == null) return State.UNBOUND;
        // mainHand equals the armor count, so armor pieces take the indices below it; mainHand + 1
        // is the offhand.
        int mainHand = ARMOR_KINDS.length, targets = mainHand + 2;
        // Rotating the start with game time gives each target a turn at first claim on the budget.
        // If ArmorKind had four constants, there would be 6 targets, and game time 13 would start
        // at index 1.
        int start = Math.floorMod(player.level().getGameTime(), targets);
        long remaining = RATE;
        QuantumCellBlockEntity cell = null;
        for (int i = 0; i < targets && remaining > 0; i++) {
            int target = (start + i) % targets;
            ItemStack stack = target < mainHand ? player.getItemBySlot(ARMOR_KINDS[target].type.getSlot()) :
                    target == mainHand ? player.getMainHandItem() : player.getOffhandItem();
            boolean armor = target < mainHand;
            long capacity = armor ? ArmorData.capacity(stack) : stack.getItem() instanceof QuantumToolItem ? ToolCharge.CAPACITY : 0;
            if (capacity == 0) continue;
            long current = armor ? ArmorData.energy(stack) : ToolCharge.energy(stack);
            if (current >= capacity) continue;
            // The cell is resolved at most once per tick and only for a target below capacity, so
            // fully charged gear ends as READY without touching the cell's chunk.
            if (cell == null) {
                var server = player.level().getServer();
                var level = server.getLevel(ResourceKey.create(Registries.DIMENSION, wireless.dimension()));
                if (level == null) return State.DIMENSION_MISSING;
                ChunkPos chunk = ChunkPos.containing(wireless.pos());
                var chunks = level.getChunkSource();
                // If the cell's chunk is not loaded, the link reports CONNECTING. It adds a ticket
                // when connecting starts and then every 20 server ticks, while a LOST link stays
                // LOST without requesting the chunk.
                if (chunks.getChunkNow(chunk.x(), chunk.z()) == null) {
                    if (state(player) == State.LOST) return State.LOST;
                    if (state(player) != State.CONNECTING || server.getTickCount() % RENEW_TICKS == 0) chunks.addTicketWithRadius(SOURCE_TICKET, chunk, TICKET_RADIUS);
                    return State.CONNECTING;
                }
                // The block there must still be a quantum cell carrying the same link id; any
                // other block or id reads as LOST.
                if (!(level.getBlockEntity(wireless.pos()) instanceof QuantumCellBlockEntity found) || !wireless.cell().equals(found.wearableLinkId())) return State.LOST;
                // Re-adds the ticket every 20 server ticks while the cell is reachable, even if it
                // then reports INACTIVE or DEPLETED.
                if (server.getTickCount() % RENEW_TICKS == 0) chunks.addTicketWithRadius(SOURCE_TICKET, chunk, TICKET_RADIUS);
                if (!found.isOnline()) return State.INACTIVE;
                if (found.energy().stored() == 0L) return State.DEPLETED;
                cell = found;
            }
            // Asks for the smaller of the remaining budget and the stack's gap. A budget of 512
            // and a gap of 200 moves at most 200, leaving 312 for later targets.
            long moved = cell.extractForHandheld(Math.min(remaining, capacity - current));
            // If the cell returns nothing, the remaining targets are not tried.
            if (moved == 0L) break;
            if (armor) ArmorData.energy(stack, current + moved); else ToolCharge.energy(stack, current + moved);
            remaining -= moved;
        }
        // Any energy moved means CHARGING. A cell that was reached but gave nothing means WAITING,
        // and no target needing charge means READY.
        if (remaining < RATE) { player.getInventory().setChanged(); return State.CHARGING; }
        return cell != null ? State.WAITING : State.READY;
    }

    private ExoPowerLink() { }
}
