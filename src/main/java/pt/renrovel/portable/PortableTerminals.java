/*
 * Registers the portable terminal item, its range modules and three menus, and runs each player's
 * remote connection to a bound terminal block as a session that must load chunks before storage
 * opens. open checks binding, range and dimension, stores a PortableSession in the per-server
 * State and requests the terminal's own chunk. Each server tick then refreshes tickets, waits for
 * every requested chunk, verifies the anchor block, probes the network for more chunks and charges
 * power: a fee to open, then upkeep. release is the only path that removes a session and returns
 * its chunk references, removing a ticket once no session holds that chunk.
 */
package pt.renrovel.portable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import pt.renrovel.RenroVel;
import pt.renrovel.assembly.AssemblyBlueprint;
import pt.renrovel.block.QuantumTerminalBlockEntity;
import pt.renrovel.crafting.CraftingTerminalMenu;
import pt.renrovel.menu.QuantumTerminalMenu;
import pt.renrovel.network.QuantumItemNetwork;

/** Lifecycle owner for all portable connections. */
public final class PortableTerminals {
    public static final Item ITEM = item("portable_terminal", true);
    public static final Item PLANETARY = item("planetary_range_module", false);
    public static final Item INTERDIMENSIONAL = item("interdimensional_range_module", false);
    public static final MenuType<PortableConfigMenu> CONFIG_MENU = Registry.register(BuiltInRegistries.MENU, RenroVel.id("portable_configuration"), new MenuType<>(PortableConfigMenu::new, FeatureFlags.DEFAULT_FLAGS));
    public static final MenuType<QuantumTerminalMenu> MENU = Registry.register(BuiltInRegistries.MENU, RenroVel.id("portable_terminal"), new MenuType<>((id, inv) -> new QuantumTerminalMenu(id, inv, null, null, true), FeatureFlags.DEFAULT_FLAGS));
    public static final MenuType<CraftingTerminalMenu> CRAFT_MENU = Registry.register(BuiltInRegistries.MENU, RenroVel.id("portable_crafting"), new MenuType<>((id, inv) -> new CraftingTerminalMenu(id, inv, null, null, true), FeatureFlags.DEFAULT_FLAGS));
    /**
     * tick re-adds this ticket for every chunk a session holds each 20 ticks, and release removes
     * it once no session references the chunk.
     */
    private static final TicketType TICKET =
            Registry.register(BuiltInRegistries.TICKET_TYPE, RenroVel.id("portable_access"), new TicketType(60L, 14));
    /**
     * Created lazily by open and dropped by release when the server's last session ends, so a null
     * entry means no sessions.
     */
    private static final Map<MinecraftServer, State> SERVERS = new HashMap<>();
    /**
     * Server-wide cap on distinct chunks held across all sessions; it also bounds how far tick can
     * raise a session's chunkLimit.
     */
    private static final int SERVER_CHUNKS = 256;

    /**
     * Every item here stacks to one; only the terminal flag selects PortableTerminalItem, and the
     * range modules are plain items.
     */
    private static Item item(String name, boolean terminal) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, RenroVel.id(name));
        Item.Properties properties = new Item.Properties().setId(key).stacksTo(1);
        return Registry.register(BuiltInRegistries.ITEM, key, terminal ? new PortableTerminalItem(properties) : new Item(properties));
    }

    /**
     * Prefixes the translation key, so text("timeout") resolves "gui.renrovel.portable.timeout".
     */
    public static Component text(String key, Object... args) {
        return Component.translatable("gui.renrovel.portable." + key, args);
    }

    /**
     * The stop handler releases every session, so chunk tickets are returned before the server
     * shuts down.
     */
    public static void initialize() {
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.REDSTONE_BLOCKS).register(out -> {
            out.accept(ITEM);
            out.accept(PLANETARY);
            out.accept(INTERDIMENSIONAL);
        });
        ServerTickEvents.END_SERVER_TICK.register(PortableTerminals::tick);
        ServerLifecycleEvents.SERVER_STOPPING.register(PortableTerminals::stop);
    }

    /**
     * Any running session is released first so the player holds no chunks while editing settings,
     * and the item gets an id before the menu reads it.
     */
    public static void configure(ServerPlayer player, InteractionHand hand) {
        release(player.level().getServer(), player.getUUID());
        PortableData.ensureId(player.getItemInHand(hand));
        player.openMenu(new SimpleMenuProvider((id, inv, p) -> new PortableConfigMenu(id, inv, hand, true), text("settings")));
    }

    public static void open(ServerPlayer player, InteractionHand hand) {
        // Only acts with the portable terminal in that hand and no other container open.
        if (!player.getItemInHand(hand).is(ITEM) || player.containerMenu != player.inventoryMenu) return;
        var binding = PortableData.binding(player.getItemInHand(hand));
        // An unbound item goes to configuration instead of connecting.
        if (binding.isEmpty()) { configure(player, hand); return; }
        int mode = PortableData.mode(player.getItemInHand(hand), player.level());
        if (!PortableData.inRange(binding.get(), player.level(), player.position(), mode)) {
            player.sendSystemMessage(text("out_of_range"), true);
            return;
        }
        MinecraftServer server = player.level().getServer();
        ServerLevel level = server.getLevel(binding.get().dimension());
        if (level == null) {
            player.sendSystemMessage(text("dimension_missing"), true);
            return;
        }
        // The old session must be released before put replaces it, or its chunk references would
        // never be decremented and its tickets never removed.
        release(server, player.getUUID());
        PortableSession session = new PortableSession(player, hand, binding.get(), mode, level);
        State state = SERVERS.computeIfAbsent(server, ignored -> new State());
        state.sessions.put(player.getUUID(), session);
        // Only the terminal's chunk is requested here; the menu opens later in tick, once that
        // chunk and every probed chunk are loaded.
        request(state, session, ChunkPos.containing(binding.get().pos()));
        player.sendSystemMessage(text("connecting"), true);
    }

    /**
     * Requesting a chunk the session already holds does nothing. The request fails when the
     * session is at its chunkLimit, or when the server already holds SERVER_CHUNKS distinct chunks
     * and this one is not among them; a chunk shared with another session costs the server cap
     * nothing. Failure only sets the flag, which tick turns into a "too_large" message.
     */
    private static void request(State state, PortableSession session, ChunkPos pos) {
        if (session.chunks.contains(pos)) return;
        if (session.chunks.size() >= session.chunkLimit
                || (state.references.size() >= SERVER_CHUNKS && !state.references.containsKey(new ChunkKey(session.level.dimension(), pos)))) {
            session.failed = true;
            return;
        }
        session.chunks.add(pos);
        ChunkKey key = new ChunkKey(session.level.dimension(), pos);
        // Counts sessions per chunk: if two sessions need the same chunk it reaches 2, and its
        // ticket stays until both release.
        state.references.merge(key, 1, Integer::sum);
        session.level.getChunkSource().addTicketWithRadius(TICKET, pos, 1);
    }

    public static void tick(MinecraftServer server) {
        State state = SERVERS.get(server);
        if (state == null) return;
        // Iterates a copy because release and fail remove entries from sessions during the loop.
        for (PortableSession session : new ArrayList<>(state.sessions.values())) {
            ServerPlayer player = server.getPlayerList().getPlayer(session.playerId);
            // Ends the session without a message when the player left, the carrier is no longer
            // valid, the opened menu is no longer the session's, or another container was opened
            // before connecting finished.
            if (player == null || !session.carrierValid(player) || session.opened && !session.ownsMenu(player)
                    || !session.opened && player.containerMenu != player.inventoryMenu) { release(server, session.playerId); continue; }
            // A failed request reports "too_large"; a session still unopened after its deadline
            // reports "timeout".
            if (session.failed || !session.opened && server.getTickCount() > session.deadline) {
                fail(server, player, session.failed ? "too_large" : "timeout");
                continue;
            }
            if (server.getTickCount() % 20 == 0) for (ChunkPos chunk : session.chunks) session.level.getChunkSource().addTicketWithRadius(TICKET, chunk, 1);
            // Nothing below runs until every requested chunk is loaded, so the anchor and probe
            // see complete data.
            if (!loaded(session)) continue;
            // The anchor must still be a terminal block entity with the bound identity and must
            // report itself remotely available.
            if (!(session.level.getBlockEntity(session.binding.pos()) instanceof QuantumTerminalBlockEntity terminal)
                    || !terminal.remoteIdentity().equals(session.binding.terminal()) || !terminal.remotelyAvailable()) {
                fail(server, player, "anchor_missing");
                continue;
            }
            session.terminal = terminal;
            // The network is probed before opening and then every 10 ticks, so chunks for newly
            // added parts are requested while the menu is open.
            if (!session.opened || server.getTickCount() % 10 == 0) {
                int before = session.chunks.size();
                LinkedHashSet<ChunkPos> needed = new LinkedHashSet<>();
                var graph = QuantumItemNetwork.probe(session.level, session.binding.pos(), needed::add);
                // The limit only grows: 64 plus 16 per extender, capped at SERVER_CHUNKS. With 3
                // extenders it becomes 112; with 20 the 384 is capped to 256.
                session.chunkLimit = Math.max(session.chunkLimit, Math.min(SERVER_CHUNKS, 64 + 16 * graph.extenders()));
                // Each receiver's chunk is needed, and when loaded its assembly blueprint adds the
                // chunks of all its cells.
                for (var pos : graph.receivers()) {
                    needed.add(ChunkPos.containing(pos));
                    if (session.level.hasChunkAt(pos)) {
                        var blueprint = AssemblyBlueprint.from(pos, session.level.getBlockState(pos));
                        if (blueprint != null) for (var cell : blueprint.cells()) needed.add(ChunkPos.containing(cell.pos()));
                    }
                }
                for (ChunkPos chunk : needed) request(state, session, chunk);
                // If new chunks were requested or some are still loading, this tick stops here, so
                // the session opens only after a probe that adds no new chunks; a failure is
                // reported next tick.
                if (session.failed || session.chunks.size() != before || !loaded(session)) continue;
                // Overflow is checked only once the chunk set is stable, so it is judged on fully
                // loaded data.
                if (graph.overflowed()) { fail(server, player, "too_large"); continue; }
            }
            if (!session.opened) {
                // Opening costs 16 shifted left by the mode, for example mode 2 costs 64, and
                // needs the terminal to be online.
                if (!terminal.isOnline() || !session.pay(16 << session.mode)) { fail(server, player, "no_power"); continue; }
                session.opened = true;
                session.openStorage(player);
            } else if (!session.valid(player) || !session.pay(2)) {
                fail(server, player, "no_power");
            }
        }
    }

    /**
     * True when every held chunk is loaded right now; an empty set counts as loaded.
     */
    private static boolean loaded(PortableSession session) {
        return session.chunks.stream().allMatch(pos -> session.level.getChunkSource()
                .getChunkNow(pos.x(), pos.z()) != null);
    }

    /**
     * Closes the player's container only when it is a remote terminal or crafting menu, leaving
     * other open menus alone.
     */
    private static void fail(MinecraftServer server, ServerPlayer player, String reason) {
        player.sendSystemMessage(text(reason), true);
        release(server, player.getUUID());
        if (player.containerMenu instanceof QuantumTerminalMenu menu && menu.remote() || player.containerMenu instanceof CraftingTerminalMenu craft && craft.remote()) player.closeContainer();
    }
    /**
     * A missing count defaults to 1, so decrementing gives 0 and the ticket is still removed
     * instead of a negative count being stored.
     */
    public static void release(MinecraftServer server, UUID player) {
        State state = SERVERS.get(server);
        if (state == null) return;
        PortableSession session = state.sessions.remove(player);
        if (session == null) return;
        for (ChunkPos pos : session.chunks) {
            ChunkKey key = new ChunkKey(session.level.dimension(), pos);
            int count = state.references.getOrDefault(key, 1) - 1;
            if (count == 0) { state.references.remove(key); session.level.getChunkSource().removeTicketWithRadius(TICKET, pos, 1); }
            else state.references.put(key, count);
        }
        // Keeps SERVERS from holding state for a server with no sessions.
        if (state.sessions.isEmpty()) SERVERS.remove(server);
    }
    /**
     * Number of active sessions on the server.
     */
    public static int leases(MinecraftServer server) {
        State state = SERVERS.get(server);
        return state == null ? 0 : state.sessions.size();
    }
    /**
     * Number of distinct chunks held across all sessions, the value compared against
     * SERVER_CHUNKS.
     */
    public static int chunks(MinecraftServer server) {
        State state = SERVERS.get(server);
        return state == null ? 0 : state.references.size();
    }

    private static void stop(MinecraftServer server) {
        State state = SERVERS.get(server);
        if (state == null) return;
        // Iterates a copy of the ids because release removes from the same map.
        for (UUID id : new ArrayList<>(state.sessions.keySet())) release(server, id);
    }

    private PortableTerminals() {}

    /**
     * Includes the dimension so the same ChunkPos in two dimensions is counted and ticketed
     * separately.
     */
    private record ChunkKey(ResourceKey<Level> dimension, ChunkPos pos) {}

    private static final class State {
        /**
         * Insertion order makes tick handle sessions in the order they were opened.
         */
        final Map<UUID, PortableSession> sessions = new LinkedHashMap<>();
        final Map<ChunkKey, Integer> references = new HashMap<>();
    }
}
