/*
 * Registers the charge component and the five tool items, and runs area mining for them. A BEFORE
 * break listener refuses breaks the held tool cannot pay for and records which face the player is
 * mining. QuantumToolItem.mineBlock then calls paidMine, which takes that face and breaks the
 * surrounding plane through breakArea. BREAKING and FACES are per-player state shared by these
 * steps: BREAKING marks a player inside breakArea so nested breaks neither record faces nor expand
 * again, and FACES carries the face from the listener to paidMine. initialize must be called to
 * attach the listeners.
 */
package pt.renrovel.tools;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Unit;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.Weapon;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import pt.renrovel.RenroVel;

/** Five unbreakable Netherite-profile tools paid by Quantum Energy instead of durability. */
public final class QuantumTools {
    /**
     * Charge is a long component saved with the stack and sent to clients; changes to it skip the
     * hand swap animation, which matters because charging rewrites it every tick.
     */
    static final DataComponentType<Long> CHARGE = Registry.register(
            BuiltInRegistries.DATA_COMPONENT_TYPE,
            RenroVel.id("tool_charge"),
            DataComponentType.<Long>builder()
                    .persistent(Codec.LONG)
                    .networkSynchronized(ByteBufCodecs.VAR_LONG)
                    .ignoreSwapAnimation()
                    .build());

    private static QuantumToolItem register(final ToolKind kind) {
        final var id = RenroVel.id(kind.id);
        final var key = ResourceKey.create(Registries.ITEM, id);
        // Starts from the kind's Netherite tool profile, then sets the unpowered attributes and
        // the _off model so a fresh stack matches what refresh picks at zero charge; unbreakable
        // plus a zero-damage weapon component keep hits from wearing the item.
        final Item.Properties properties = kind.properties(new Item.Properties()
                        .setId(key))
                .stacksTo(1)
                .rarity(Rarity.RARE)
                .fireResistant()
                .component(DataComponents.UNBREAKABLE, Unit.INSTANCE)
                .component(DataComponents.WEAPON, new Weapon(0))
                .attributes(QuantumToolItem.attributes(kind, false))
                .component(DataComponents.ITEM_MODEL, RenroVel.id(kind.id + "_off"));
        return Registry.register(BuiltInRegistries.ITEM, key, new QuantumToolItem(properties, kind));
    }

    public static final QuantumToolItem PICKAXE = register(ToolKind.PICKAXE);
    public static final QuantumToolItem AXE = register(ToolKind.AXE);
    public static final QuantumToolItem SHOVEL = register(ToolKind.SHOVEL);
    public static final QuantumToolItem HOE = register(ToolKind.HOE);
    public static final QuantumToolItem SWORD = register(ToolKind.SWORD);
    /**
     * Declared after the five registrations, since static fields initialise in order.
     */
    public static final List<QuantumToolItem> ALL = List.of(PICKAXE, AXE, SHOVEL, HOE, SWORD);

    /**
     * Players currently inside breakArea; stops the breaks it triggers from starting another area
     * break.
     */
    private static final Set<UUID> BREAKING = new HashSet<>();
    /**
     * Face recorded by the BEFORE listener, consumed by paidMine or dropped when the break is
     * cancelled.
     */
    private static final Map<UUID, Direction> FACES = new HashMap<>();

    public static void message(final Player player, final Component text, final boolean overlay) {
        // Players that aren't server players get nothing, so calling this on the client does
        // nothing.
        if (player instanceof ServerPlayer server) server.sendSystemMessage(text, overlay);
    }

    public static Component text(final String key, final Object... args) {
        return Component.translatable("gui.renrovel.tools." + key, args);
    }

    /** The eight neighbours of center in the plane perpendicular to normal. */
    public static List<BlockPos> plane(final BlockPos center, final Direction normal) {
        // For a Y normal the offsets run over x and z, giving the 3×3 ring in the horizontal plane
        // without the centre; X and Z normals do the same in their own planes.
        final ArrayList<BlockPos> result = new ArrayList<>(8);
        for (int first = -1; first <= 1; ++first) {
            for (int second = -1; second <= 1; ++second) {
                if (first == 0 && second == 0) continue;
                result.add(switch (normal.getAxis()) {
                    case X -> center.offset(0, first, second);
                    case Y -> center.offset(first, 0, second);
                    case Z -> center.offset(first, second, 0);
                });
            }
        }
        return result;
    }

    /** Breaks the surrounding plane of blocks while the held tool has charge. */
    public static void breakArea(final ServerPlayer player, final BlockPos center,
            final BlockState original, final Direction face) {
        final ItemStack stack = player.getMainHandItem();
        // Only digging tools in wide mode, held by a non-sneaking survival player, expand;
        // BREAKING.add doubles as the re-entry guard because it fails when the player is already
        // inside.
        if (!(stack.getItem() instanceof QuantumToolItem item) || item.kind().mineable == null
                || !ToolCharge.wide(stack) || player.isShiftKeyDown() || player.isCreative()
                || !BREAKING.add(player.getUUID())) return;
        try {
            final ServerLevel level = player.level();
            final float hardness = original.getDestroySpeed(level, center);
            // The original block must need digging and be in the tool's tag.
            if (hardness <= 0.0f || !original.is(item.kind().mineable)) return;
            for (final BlockPos at : plane(center, face)) {
                // Each extra break is paid by mineBlock, so the loop stops when less than one
                // block's cost remains or the held stack is no longer the same object.
                if (ToolCharge.energy(stack) < ToolCharge.BLOCK_COST
                        || player.getMainHandItem() != stack) break;
                if (!level.hasChunkAt(at) || !level.mayInteract(player, at)) continue;
                final BlockState state = level.getBlockState(at);
                final float speed = state.getDestroySpeed(level, at);
                // Neighbours are skipped if they hold a block entity or fluid, are unbreakable, or
                // are more than three times harder than the original, so beside stone at 1.5
                // anything above 4.5 is left; axes only spread from logs to logs.
                if (state.hasBlockEntity() || !state.getFluidState().isEmpty() || speed < 0.0f
                        || speed > hardness * 3.0f
                        || !state.is(item.kind().mineable)
                        || !stack.isCorrectToolForDrops(state)
                        || (item.kind() == ToolKind.AXE
                                && (!original.is(BlockTags.LOGS) || !state.is(BlockTags.LOGS)))) continue;
                // The tool's mineBlock runs for each break and charges it, while paidMine returns
                // early because BREAKING holds the player.
                player.gameMode.destroyBlock(at);
            }
        } finally {
            // Cleared in finally so an exception can't leave the player unable to expand again.
            BREAKING.remove(player.getUUID());
        }
    }

    /** Expands a paid break using the face recorded before the block broke. */
    public static void paidMine(final ServerPlayer player, final BlockPos pos, final BlockState state) {
        // Breaks made by breakArea itself don't expand further.
        if (BREAKING.contains(player.getUUID())) return;
        // The face is removed whether or not it is used, so it can't carry over to a later break.
        final Direction face = FACES.remove(player.getUUID());
        if (face != null) breakArea(player, pos, state, face);
    }

    public static void initialize() {
        PlayerBlockBreakEvents.BEFORE.register((level, player, pos, state, blockEntity) -> {
            final Item held = player.getMainHandItem().getItem();
            // Other items and creative players are left to vanilla.
            if (!(held instanceof QuantumToolItem item) || player.isCreative()) return true;
            // Same threshold as canDestroyBlock; a tool that cannot pay has its break refused with
            // a message.
            if (ToolCharge.energy(player.getMainHandItem()) < Math.max(ToolCharge.BLOCK_COST, item.activationCost())) {
                message(player, text("empty"), true);
                return false;
            }
            // The face comes from a fresh pick when it lands on the broken block, otherwise from
            // the look direction reversed: looking straight down gives DOWN, whose opposite UP is
            // the top face.
            if (!BREAKING.contains(player.getUUID())) {
                final HitResult hit = player.pick(player.blockInteractionRange(), 0f, false);
                FACES.put(player.getUUID(), hit instanceof BlockHitResult blockHit
                        && blockHit.getBlockPos().equals(pos)
                        ? blockHit.getDirection()
                        : Direction.getApproximateNearest(player.getLookAngle()).getOpposite());
            }
            return true;
        });
        PlayerBlockBreakEvents.CANCELED.register((level, player, pos, state, blockEntity) -> {
            // Drops the recorded face so a cancelled break doesn't expand a later one.
            if (!BREAKING.contains(player.getUUID())) FACES.remove(player.getUUID());
        });
        // Clears per-player state when the server stops.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> { BREAKING.clear(); FACES.clear(); });
    }

    private QuantumTools() {}
}
