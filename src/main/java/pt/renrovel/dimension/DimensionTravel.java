/*
 * Handles travel into, around and out of the quantum dimension, and watches every player in it
 * each server tick. Operator commands call enter, leave and visitBiome. Each of these finds a
 * landing with the shared findSurface, columnLanding and safe checks, then moves the player
 * through teleport. The tick handler rescues players who fall below Y 16 and, every 20 ticks, runs
 * exposure on the rim. Exposure either charges a protected suit and applies an oscillating gravity
 * modifier, or pushes an unprotected player inward. The gravity modifier id is the shared state:
 * every teleport and every exit from the rim removes it.
 */
package pt.renrovel.dimension;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

import pt.renrovel.RenroVel;
import pt.renrovel.armor.ArmorData;
import pt.renrovel.armor.ArmorKind;
import pt.renrovel.armor.ArmorModule;
import pt.renrovel.armor.ArmorModuleItem;

public final class DimensionTravel {
    /**
     * Fixed modifier id, so exposure can keep updating one gravity modifier and clearGravity can
     * remove exactly that one.
     */
    private static final Identifier GRAVITY = RenroVel.id("quantum_rim_gravity");

    /**
     * Must run once at startup; registering twice would add a second tick handler and run rescue
     * and exposure twice per tick.
     */
    public static void initialize() {
        CommandRegistrationCallback.EVENT.register((dispatcher, access, environment) -> {
            // Builds /quantumdimension with enter, return and biome subcommands, all limited to
            // gamemaster permission.
            var root = Commands.literal("quantumdimension")
                    .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                    .then(Commands.literal("enter").executes(context -> {
                        enter(context.getSource().getPlayerOrException());
                        return 1;
                    }))
                    .then(Commands.literal("return").executes(context -> {
                        leave(context.getSource().getPlayerOrException());
                        return 1;
                    }));
            var biome = Commands.literal("biome");
            // Uses the first five names in Archipelago.BIOMES, and each subcommand passes its
            // array index to visitBiome as the kind.
            for (int i = 0; i < 5; i++) {
                // Copied into an effectively final local so each lambda keeps its own index
                // instead of the loop variable.
                int kind = i;
                biome.then(Commands.literal(Archipelago.BIOMES[i]).executes(context -> {
                    visitBiome(context.getSource().getPlayerOrException(), kind);
                    return 1;
                }));
            }
            dispatcher.register(root.then(biome));
        });
        // Runs after every server tick for every online player; tick itself filters by dimension
        // and game mode.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                tick(player);
            }
        });
    }

    public static void enter(ServerPlayer player) {
        ServerLevel target = player.level().getServer().getLevel(QuantumDimension.KEY);
        if (target == null) {
            throw new IllegalStateException("Quantum dimension did not load");
        }
        // The origin is stored only when coming from another dimension, so running enter again
        // inside the quantum dimension keeps the first return point.
        if (!player.level().dimension().equals(QuantumDimension.KEY)) {
            QuantumVisits.get(player.level().getServer()).remember(player);
        }
        BlockPos point = surface(target, Archipelago.ENTRY_X, Archipelago.ENTRY_Z);
        // Covers a 5x5 area one block below the landing's feet; only blocks that
        // QuantumTerrainFeature.natural accepts become METAL, so other blocks there stay.
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {
            BlockPos floor = point.offset(x, -1, z);
            if (QuantumTerrainFeature.natural(target.getBlockState(floor))) {
                target.setBlock(floor, DimensionMaterials.METAL.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        teleport(player, target, Vec3.atBottomCenterOf(point), player.getYRot(), 0f);
        player.sendSystemMessage(text("entered"));
    }

    public static void leave(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        var point = QuantumVisits.get(server).point(player.getUUID());
        // A missing record or an unloaded dimension gives a null target, and the player falls
        // through to the Overworld spawn.
        var target = point == null ? null : server.getLevel(ResourceKey.create(
                Registries.DIMENSION, Identifier.parse(point.dimension())));
        Vec3 at = null;
        float yaw = 0f;
        float pitch = 0f;
        if (point != null && target != null) {
            BlockPos feet = BlockPos.containing(point.x(), point.y(), point.z());
            if (target.getWorldBorder().isWithinBounds(feet)) {
                // Loads the chunk first so that safe reads the real blocks at the stored point.
                target.getChunkAt(feet);
                if (safe(target, feet)) {
                    at = new Vec3(point.x(), point.y(), point.z());
                } else {
                    // If the exact stored spot is now blocked, columns up to 3 blocks away are
                    // tried, as a 7x7 area at most.
                    BlockPos nearby = findSurface(target, feet.getX(), feet.getZ(), 3);
                    if (nearby != null) {
                        at = Vec3.atBottomCenterOf(nearby);
                    }
                }
                // The stored facing is restored only when landing in the stored dimension; the
                // spawn fallback faces yaw 0 and pitch 0.
                if (at != null) {
                    yaw = point.yaw();
                    pitch = point.pitch();
                }
            }
        }
        if (at == null) {
            target = server.overworld();
            // Searches up to 16 columns around the Overworld respawn position, and throws if even
            // that finds nothing.
            BlockPos landing = returnSpawnLanding(target, target.getRespawnData().pos());
            if (landing == null) {
                throw new IllegalStateException("No safe Overworld return landing near spawn");
            }
            at = Vec3.atBottomCenterOf(landing);
        }
        teleport(player, target, at, yaw, pitch);
        player.sendSystemMessage(text("returned"));
    }

    public static void visitBiome(ServerPlayer player, int kind) {
        // Enters first if needed, so player.level() below is the quantum dimension.
        if (!player.level().dimension().equals(QuantumDimension.KEY)) {
            enter(player);
        }
        int bestX = 0;
        int bestZ = 0;
        double best = Double.MAX_VALUE;
        // The rim kind has no island search: it sends the player to the surface at the world
        // origin.
        if (kind == Archipelago.RIM) {
            teleport(player, player.level(), Vec3.atBottomCenterOf(surface(player.level(), 0, 0)), player.getYRot(), 0f);
            return;
        }
        // Scans 25x25 cells around the player's cell and keeps the main island of the wanted kind
        // with the smallest squared horizontal distance.
        int cx = Archipelago.cell(player.getBlockX(), Archipelago.SPACING);
        int cz = Archipelago.cell(player.getBlockZ(), Archipelago.SPACING);
        for (int x = cx - 12; x <= cx + 12; x++) for (int z = cz - 12; z <= cz + 12; z++) {
            var island = Archipelago.main(x, z);
            if (Archipelago.kind(island.x(), island.z()) == kind) {
                double distance = Math.pow(island.x() - player.getX(), 2) + Math.pow(island.z() - player.getZ(), 2);
                if (distance < best) {
                    best = distance;
                    bestX = island.x();
                    bestZ = island.z();
                }
            }
        }
        if (best == Double.MAX_VALUE) {
            throw new IllegalStateException("Quantum biome not found");
        }
        ServerLevel level = player.level();
        teleport(player, level, Vec3.atBottomCenterOf(surface(level, bestX, bestZ)), player.getYRot(), 0f);
    }

    /**
     * Unlike findSurface this never returns null; it throws when no column within 3 blocks has a
     * safe spot.
     */
    public static BlockPos surface(ServerLevel level, int x, int z) {
        BlockPos landing = findSurface(level, x, z, 3);
        if (landing != null) {
            return landing;
        }
        throw new IllegalStateException("No safe landing near " + x + "," + z);
    }

    static BlockPos returnSpawnLanding(ServerLevel level, BlockPos spawn) {
        return findSurface(level, spawn.getX(), spawn.getZ(), 16);
    }

    /**
     * Tries square rings outward by Chebyshev distance: ring 0 is the column itself, ring 1 is the
     * 8 around it, and so on. The first safe column found wins, and columns outside the world
     * border are skipped.
     */
    private static BlockPos findSurface(ServerLevel level, int x, int z, int maximumRadius) {
        for (int radius = 0; radius <= maximumRadius; radius++) {
            for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++) {
                // Skips the inside of the square, which earlier radii already covered. For radius
                // 2, (1,1) is skipped and (2,-1) is tried.
                if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
                    continue;
                }
                BlockPos column = new BlockPos(x + dx, 0, z + dz);
                if (!level.getWorldBorder().isWithinBounds(column)) {
                    continue;
                }
                BlockPos result = columnLanding(level, column.getX(), column.getZ());
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    private static BlockPos columnLanding(ServerLevel level, int x, int z) {
        // Loads or generates the chunk so the heightmap and block states are real.
        LevelChunk chunk = level.getChunk(x >> 4, z >> 4);
        // Starts one block above the WORLD_SURFACE heightmap value, with chunk-local column
        // coordinates from x & 15 and z & 15.
        int y = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x & 15, z & 15) + 1;
        BlockPos feet = new BlockPos(x, y, z);
        // Tries the 8 positions from that start upward first, since the usual answer sits just
        // above the surface.
        for (int up = 0; up < 8; up++) {
            if (safe(level, feet.above(up))) {
                return feet.above(up);
            }
        }
        // Falls back to scanning the whole column from near the top down, which finds spaces under
        // overhangs or inside caves.
        for (int scan = level.getMaxY() - 2; scan > level.getMinY(); scan--) {
            BlockPos candidate = new BlockPos(x, scan, z);
            if (safe(level, candidate)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * A spot is safe for feet when feet and head cells have no collision shape and no fluid, the
     * floor's top face is sturdy, and none of the three cells is a hazard block.
     */
    public static boolean safe(ServerLevel level, BlockPos feet) {
        BlockPos head = feet.above();
        BlockPos floor = feet.below();
        // Floor and head must both be within build height, so this returns false at the lowest and
        // highest Y instead of reading outside the world.
        if (level.isOutsideBuildHeight(floor) || level.isOutsideBuildHeight(head)
                || !level.getWorldBorder().isWithinBounds(feet)) {
            return false;
        }
        BlockState lower = level.getBlockState(feet);
        BlockState upper = level.getBlockState(head);
        BlockState support = level.getBlockState(floor);
        return lower.getCollisionShape(level, feet).isEmpty()
                && upper.getCollisionShape(level, head).isEmpty()
                && lower.getFluidState().isEmpty()
                && upper.getFluidState().isEmpty()
                && support.isFaceSturdy(level, floor, Direction.UP)
                && !hazard(lower) && !hazard(upper) && !hazard(support);
    }

    /**
     * These are blocks that hurt or trap a player on contact even though they may pass the
     * collision and fluid checks.
     */
    private static boolean hazard(BlockState state) {
        return state.is(BlockTags.FIRE) || state.is(BlockTags.CAMPFIRES)
                || state.is(Blocks.MAGMA_BLOCK) || state.is(Blocks.CACTUS)
                || state.is(Blocks.POWDER_SNOW) || state.is(Blocks.SWEET_BERRY_BUSH);
    }

    /// Ordered deterministic recovery/rejoin sites, nearest first. The rim stays
    /// excluded unless the caller explicitly permits recovering to it.
    public static List<Archipelago.Island> recoveryCandidates(double x, double z, boolean allowRim) {
        int cx = Archipelago.cell((int) Math.floor(x), Archipelago.LOW_SPACING);
        int cz = Archipelago.cell((int) Math.floor(z), Archipelago.LOW_SPACING);
        ArrayList<Archipelago.Island> list = new ArrayList<>();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                Archipelago.Island island = Archipelago.low(cx + dx, cz + dz);
                if (allowRim || Archipelago.kind(island.x(), island.z()) != Archipelago.RIM) {
                    list.add(island);
                }
            }
        }
        if (list.isEmpty() && !allowRim) {
            // No non-rim island in the surrounding 3x3 cells; widen the search
            // to six cells in every direction.
            for (int dx = -6; dx <= 6; dx++) {
                for (int dz = -6; dz <= 6; dz++) {
                    Archipelago.Island island = Archipelago.low(cx + dx, cz + dz);
                    if (Archipelago.kind(island.x(), island.z()) != Archipelago.RIM) {
                        list.add(island);
                    }
                }
            }
        }
        // Sorts by squared distance to the requested point, so the order is stable for the same
        // coordinates, and the list returned cannot be modified.
        list.sort(Comparator.<Archipelago.Island>comparingDouble(i ->
                Math.pow(i.x() - x, 2) + Math.pow(i.z() - z, 2)));
        return List.copyOf(list);
    }

    /**
     * Tries up to three nearest candidate islands and stops at the first safe spot; if all fail it
     * uses the entry landing, which throws if none exists there.
     */
    public static BlockPos nearestLowLanding(
            ServerLevel level, double x, double z, boolean allowRim) {
        int loaded = 0;
        for (Archipelago.Island island : recoveryCandidates(x, z, allowRim)) {
            if (++loaded > 3) {
                // Only the three nearest candidates are tried.
                break;
            }
            // Aim from the island centre toward the requested point, at most
            // 45% of the island radius out.
            double dx = x - island.x();
            double dz = z - island.z();
            double len = Math.sqrt(dx * dx + dz * dz);
            double reach = Math.min(island.radius() * 0.45, len);
            // When the point is within 0.01 of the centre the direction is undefined, so the
            // centre itself is used. Example: an island at (0,0) with radius 100 and a point at
            // (200,0) gives reach 45 and a target of (45,0).
            int tx = island.x() + (int) (len < 0.01 ? 0 : dx * reach / len);
            int tz = island.z() + (int) (len < 0.01 ? 0 : dz * reach / len);
            // Loads only the target's chunk; the neighbour search below stays inside it.
            level.getChunk(tx >> 4, tz >> 4);
            for (int radius = 0; radius <= 1; radius++) {
                for (int ox = -radius; ox <= radius; ox++) {
                    for (int oz = -radius; oz <= radius; oz++) {
                        // Skips offsets that cross into another chunk. For tx 15, ox 1 gives 16 >>
                        // 4 = 1, not 0, so that column is skipped and no second chunk is loaded.
                        if ((tx + ox >> 4) != (tx >> 4) || (tz + oz >> 4) != (tz >> 4)) {
                            continue;
                        }
                        // Checks a band from 6 above to 12 below the island top, going downward,
                        // so the highest safe spot in the band is chosen.
                        for (int y = island.top() + 6; y >= island.top() - 12; y--) {
                            BlockPos candidate = new BlockPos(tx + ox, y, tz + oz);
                            if (safe(level, candidate)) {
                                return candidate;
                            }
                        }
                    }
                }
            }
        }
        return surface(level, Archipelago.ENTRY_X, Archipelago.ENTRY_Z);
    }

    public static void rescue(ServerPlayer player) {
        ServerLevel level = player.level();
        // Players in a protected suit may be recovered onto the rim; others are kept to non-rim
        // islands.
        BlockPos feet = nearestLowLanding(level, player.getX(), player.getZ(),
                protectedSuit(player));
        teleport(player, level, Vec3.atBottomCenterOf(feet), player.getYRot(), 0f);
        // Landings above Y 85 get the emergency message, otherwise the normal recovered one.
        player.sendSystemMessage(text(feet.getY() > 85 ? "emergency_recovery" : "recovered"), true);
        // Sent after the teleport, so the particles appear at the new position.
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, player.getX(), player.getY() + .6,
                player.getZ(), 24, .5, .7, .5, .03);
    }

    /// True when every armour slot holds the matching, enabled piece with at least
    /// 32 energy and the chestplate carries a shield module of level three or more.
    public static boolean protectedSuit(ServerPlayer player) {
        // Each ArmorKind is checked in the slot its type maps to, so one missing, disabled or low
        // piece fails the whole suit.
        for (ArmorKind armorKind : ArmorKind.values()) {
            ItemStack stack = player.getItemBySlot(armorKind.type.getSlot());
            if (ArmorData.kind(stack) != armorKind
                    || !ArmorData.enabled(stack)
                    || ArmorData.energy(stack) < 32) {
                return false;
            }
        }
        ItemStack chest = player.getItemBySlot(EquipmentSlot.CHEST);
        return ArmorData.modules(chest, player.level()).stream().anyMatch(stack ->
                stack.getItem() instanceof ArmorModuleItem item
                        && item.module == ArmorModule.SHIELD && item.level >= 3);
    }

    public static void clearGravity(ServerPlayer player) {
        AttributeInstance attribute = player.getAttribute(Attributes.GRAVITY);
        if (attribute != null) {
            attribute.removeModifier(GRAVITY);
        }
    }

    /**
     * Players outside the dimension, in creative or spectator mode, or not on the rim lose the
     * gravity modifier and nothing else happens.
     */
    public static void exposure(ServerPlayer player) {
        if (!player.level().dimension().equals(QuantumDimension.KEY)
                || player.isCreative() || player.isSpectator()) {
            clearGravity(player);
            return;
        }
        int kind = Archipelago.kind(player.getBlockX(), player.getBlockZ());
        if (kind != Archipelago.RIM) {
            clearGravity(player);
            return;
        }
        if (!protectedSuit(player)) {
            clearGravity(player);
            // Without a protected suit, send the player inward to a low island
            // at radius 480 along the same direction.
            int x = player.getBlockX();
            int z = player.getBlockZ();
            // Projects the player's direction from the origin onto radius 480. Example: (960, 0)
            // has length 960 and gives target (480, 0). At the origin x is forced to 1, giving
            // (480, 0).
            double length = Math.sqrt((double) x * x + (double) z * z);
            if (length < 1) {
                x = 1;
                length = 1;
            }
            ServerLevel level = player.level();
            BlockPos feet = nearestLowLanding(level, x * 480 / length,
                    z * 480 / length, false);
            teleport(player, level, Vec3.atBottomCenterOf(feet), player.getYRot(), 0f);
            player.sendSystemMessage(text("rim_denied"), true);
            return;
        }
        // Charges 32 energy per piece on each call, which is once every 20 ticks through tick;
        // protectedSuit has just required at least 32 in each piece.
        for (ArmorKind armorKind : ArmorKind.values()) {
            ArmorData.spend(player.getItemBySlot(armorKind.type.getSlot()), 32);
        }
        AttributeInstance gravity = player.getAttribute(Attributes.GRAVITY);
        // Adds between -0.025 and +0.025 to gravity as a sine of game time, with a period of about
        // 180 ticks (2π / 0.035).
        gravity.addOrUpdateTransientModifier(new AttributeModifier(GRAVITY,
                Math.sin(player.level().getGameTime() * .035) * .025, AttributeModifier.Operation.ADD_VALUE));
        // Only runs on game times that are multiples of 20, so this fires every 100 ticks.
        if (player.level().getGameTime() % 100L == 0L) {
            player.sendSystemMessage(text("interference"), true);
        }
    }

    /**
     * Order matters: dead players are ignored, leaving the dimension clears gravity, a fall below
     * Y 16 rescues before any exposure check, and exposure runs every 20 ticks.
     */
    private static void tick(ServerPlayer player) {
        if (!player.isAlive()) {
            return;
        }
        if (!player.level().dimension().equals(QuantumDimension.KEY)) {
            clearGravity(player);
            return;
        }
        if (!player.isSpectator() && !player.isCreative() && player.getY() < 16) {
            rescue(player);
            return;
        }
        if (player.level().getGameTime() % 20L == 0L) {
            exposure(player);
        }
    }

    /**
     * Every move in this class goes through here; it drops the gravity modifier and clears fall
     * distance and motion on both sides of the jump, so the player does not carry a fall or
     * momentum to the landing.
     */
    private static void teleport(
            ServerPlayer player, ServerLevel target, Vec3 pos, float yaw, float pitch) {
        clearGravity(player);
        player.resetFallDistance();
        player.teleport(new TeleportTransition(
                target, pos, Vec3.ZERO, yaw, pitch, TeleportTransition.DO_NOTHING));
        player.resetFallDistance();
        player.setDeltaMovement(Vec3.ZERO);
    }

    /**
     * Builds a translatable message under the message.renrovel.dimension. prefix.
     */
    static Component text(String key) {
        return Component.translatable("message.renrovel.dimension." + key);
    }

    private DimensionTravel() {
    }
}
