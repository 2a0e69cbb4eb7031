/*
 * Lets a player ask the server to fill in the missing blocks of a structure around a controller,
 * then places those blocks a few at a time on later ticks. A Request payload from the client is
 * rate-limited per player and passed to request. That method checks reach, refuses a second job
 * for the same player, inspects the blueprint and checks inventory counts before it queues a Job.
 * At the end of each server tick, tick rotates the shared JOBS queue and gives each job a slice of
 * the tick budget. For each job, place checks the controller again, places cells through placeCell
 * and requeues the job if cells remain. JOBS and LAST_REQUEST are static, are pruned when a player
 * disconnects and are cleared when the server stops.
 */
package pt.renrovel.assembly;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import pt.renrovel.RenroVel;
import pt.renrovel.assembly.AssemblyBlueprint.Cell;
import pt.renrovel.assembly.AssemblyBlueprint.Checked;
import pt.renrovel.assembly.AssemblyBlueprint.Status;

/** Incrementally places missing structural blocks from a server-verified player request. */
public final class AutoBuilder {
    /**
     * Total placements across all jobs in one server tick; with the per-job cap of 6, at most two
     * jobs advance per tick.
     */
    private static final int BLOCKS_PER_TICK = 12;
    private static final int BLOCKS_PER_PLAYER = 6;
    /**
     * Only the first 36 inventory slots are counted in request and searched in find.
     */
    private static final int INVENTORY_SLOTS = 36;
    /**
     * FIFO queue of active jobs; request allows at most one job per player.
     */
    private static final ArrayDeque<Job> JOBS = new ArrayDeque<>();
    /**
     * Server tick of each player's last accepted request, used for rate limiting.
     */
    private static final Map<UUID, Integer> LAST_REQUEST = new HashMap<>();

    public static void initialize() {
        PayloadTypeRegistry.serverboundPlay().register(Request.TYPE, Request.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(Request.TYPE, (payload, context) -> {
            ServerPlayer player = context.player();
            int now = context.server().getTickCount();
            Integer previous = LAST_REQUEST.get(player.getUUID());
            // A request less than 10 ticks after the last accepted one is dropped without a
            // message. For example, after one accepted at tick 100, a request at tick 109 is
            // ignored and one at tick 110 goes through. The stored tick updates even when request
            // later fails.
            if (previous != null && now - previous < 10) return;
            LAST_REQUEST.put(player.getUUID(), now);
            request(player, payload.root());
        });
        ServerTickEvents.END_SERVER_TICK.register(AutoBuilder::tick);
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            ServerPlayer player = handler.player;
            // Jobs are matched by player object identity, so only the leaving player's job is
            // removed.
            JOBS.removeIf(job -> job.player == player);
            LAST_REQUEST.remove(player.getUUID());
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            JOBS.clear();
            LAST_REQUEST.clear();
        });
    }

    /** Checks that the player may still build at the controller and is within ten blocks of it. */
    private static boolean reachable(ServerPlayer player, ServerLevel level, BlockPos root) {
        // Comparing squared distance with 100 gives the ten-block limit, measured to the centre of
        // the controller block.
        return player.level() == level && player.isAlive() && !player.isSpectator()
            && player.getAbilities().mayBuild && level.hasChunkAt(root)
            && player.distanceToSqr(Vec3.atCenterOf(root)) <= 100D && level.mayInteract(player, root);
    }

    /**
     * Returns true only when a job was queued; every refusal sends an overlay message naming the
     * reason.
     */
    public static boolean request(ServerPlayer player, BlockPos root) {
        ServerLevel level = player.level();
        if (!reachable(player, level, root)) {
            message(player, "range");
            return false;
        }
        if (JOBS.stream().anyMatch(job -> job.player == player)) {
            message(player, "busy");
            return false;
        }
        // A null blueprint means the block at root yields no structure, and this is reported with
        // the same range message.
        AssemblyBlueprint blueprint = AssemblyBlueprint.from(root, level.getBlockState(root));
        if (blueprint == null) {
            message(player, "range");
            return false;
        }

        ArrayList<Cell> missing = new ArrayList<>();
        LinkedHashMap<Block, Integer> materials = new LinkedHashMap<>();
        for (Checked checked : blueprint.inspect(level).cells()) {
            Cell cell = checked.cell();
            // Every cell that is not PLACED must be MISSING, non-air and interactable. The first
            // cell that breaks this fails the whole request and reports its coordinates.
            if (checked.status() == Status.PLACED) continue;
            if (checked.status() != Status.MISSING || cell.air() || !level.mayInteract(player, cell.pos())) {
                BlockPos pos = cell.pos();
                message(player, "blocked", pos.getX(), pos.getY(), pos.getZ());
                return false;
            }
            missing.add(cell);
            // Counts are kept per block in blueprint order, so the first shortage reported follows
            // that order.
            materials.merge(cell.expected(), 1, Integer::sum);
        }
        if (missing.isEmpty()) {
            message(player, "done", 0);
            return false;
        }
        // Materials are only counted here, not reserved; placeCell looks up a stack again for each
        // block.
        if (!player.hasInfiniteMaterials()) {
            HashMap<Item, Integer> available = new HashMap<>();
            for (int slot = 0; slot < INVENTORY_SLOTS; slot++) {
                ItemStack stack = player.getInventory().getItem(slot);
                if (!stack.isEmpty()) available.merge(stack.getItem(), stack.getCount(), Integer::sum);
            }
            for (var needed : materials.entrySet()) {
                Block block = needed.getKey();
                // For example, needing 10 of a block while holding 7 across the slots gives a
                // shortage of 3, and the request fails with that count.
                int shortage = needed.getValue() - available.getOrDefault(block.asItem(), 0);
                if (shortage > 0) {
                    message(player, "missing", shortage, block.getName());
                    return false;
                }
            }
        }

        // The order of the missing list becomes the placement order.
        JOBS.addLast(new Job(player, level, blueprint, missing));
        message(player, "started", missing.size());
        return true;
    }

    private static void tick(MinecraftServer server) {
        int budget = BLOCKS_PER_TICK;
        // turns starts at the queue size, so each job is visited at most once per tick even though
        // requeued jobs go back to the tail.
        for (int turns = JOBS.size(); turns-- > 0 && budget > 0 && !JOBS.isEmpty();) {
            Job job = JOBS.removeFirst();
            int allowed = Math.min(budget, BLOCKS_PER_PLAYER);
            // The full allowance is charged even if the job places fewer blocks.
            budget -= allowed;
            // place returns true only while cells remain; finished or stopped jobs are dropped.
            if (place(job, allowed)) JOBS.addLast(job);
        }
    }

    private static boolean place(Job job, int budget) {
        ServerPlayer player = job.player;
        ServerLevel level = job.level;
        BlockPos root = job.blueprint.root();
        // Stop when the player can no longer reach the controller or the controller was replaced.
        if (!reachable(player, level, root) || level.getBlockEntity(root) != job.controller) {
            message(player, "stopped", job.placed);
            return false;
        }
        BlockState state = level.getBlockState(root);
        // A changed controller state is accepted if it still yields a blueprint of the same kind,
        // facing and tier. The new state is stored so later ticks skip this check until the state
        // changes again.
        if (state != job.controllerState) {
            AssemblyBlueprint current = AssemblyBlueprint.from(root, state);
            if (current == null || current.kind() != job.blueprint.kind()
                    || current.facing() != job.blueprint.facing()
                    || current.tier() != job.blueprint.tier()) {
                message(player, "stopped", job.placed);
                return false;
            }
            job.controllerState = state;
        }

        // Each cell is checked again before placement. A cell that is already PLACED is skipped
        // without counting toward placed, but it still uses one step of the budget.
        for (int i = 0; i < budget && !job.pending.isEmpty(); i++) {
            Cell cell = job.pending.removeFirst();
            Status status = job.blueprint.check(level, cell);
            if (status == Status.PLACED) continue;
            if (status != Status.MISSING || !placeCell(job, cell)) {
                message(player, "stopped", job.placed);
                return false;
            }
            job.placed++;
        }
        if (!job.pending.isEmpty()) return true;
        // Once the queue is empty, a full inspect chooses between done and stopped, because cells
        // placed earlier may have been broken since.
        player.getInventory().setChanged();
        if (job.blueprint.inspect(level).complete()) {
            message(player, "done", job.placed);
        } else {
            message(player, "stopped", job.placed);
        }
        return false;
    }

    /**
     * Returns true only if the cell ends up PLACED. UseBlockCallback listeners can veto the
     * placement, and in survival the stack found in the inventory is passed to the placement so it
     * is drawn from that slot.
     */
    private static boolean placeCell(Job job, Cell cell) {
        ServerPlayer player = job.player;
        ServerLevel level = job.level;
        BlockPos pos = cell.pos();
        Item item = cell.expected().asItem();
        if (!(item instanceof BlockItem block) || !level.mayInteract(player, pos)) return false;
        ItemStack stack = player.hasInfiniteMaterials() ? new ItemStack(item) : find(player, item);
        if (stack.isEmpty() || !player.mayUseItemAt(pos, Direction.UP, stack)) return false;

        // The synthetic hit targets the cell itself, clicked from above.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        // Any result other than PASS from the callback cancels the placement.
        if (UseBlockCallback.EVENT.invoker().interact(player, level, InteractionHand.MAIN_HAND, hit)
                != InteractionResult.PASS) return false;
        // A callback listener may have changed the world, so the cell is checked again before
        // placing.
        if (job.blueprint.check(level, cell) != Status.MISSING) return false;

        InteractionResult result = block.place(new BlockPlaceContext(player, InteractionHand.MAIN_HAND, stack, hit));
        if (!result.consumesAction()) return false;
        player.getInventory().setChanged();
        // The final check confirms that the expected block landed at the cell.
        return job.blueprint.check(level, cell) == Status.PLACED;
    }

    /**
     * Returns the first matching stack in the first 36 slots, or EMPTY if there is none.
     */
    private static ItemStack find(ServerPlayer player, Item item) {
        for (int slot = 0; slot < INVENTORY_SLOTS; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(item) && !stack.isEmpty()) return stack;
        }
        return ItemStack.EMPTY;
    }

    private static void message(ServerPlayer player, String key, Object... args) {
        // Keys are appended to gui.renrovel.autobuilder. and shown in the overlay.
        player.sendOverlayMessage(Component.translatable("gui.renrovel.autobuilder." + key, args));
    }

    private AutoBuilder() {}

    /**
     * The client sends only the controller position; everything else is derived on the server from
     * the world.
     */
    public record Request(BlockPos root) implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(RenroVel.id("auto_build"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC =
            StreamCodec.composite(BlockPos.STREAM_CODEC, Request::root, Request::new);

        @Override
        public Type<Request> type() {
            return TYPE;
        }
    }

    /**
     * Mutable progress of one accepted request.
     */
    private static final class Job {
        final ServerPlayer player;
        final ServerLevel level;
        final AssemblyBlueprint blueprint;
        final ArrayDeque<Cell> pending;
        /**
         * Block entity captured when the job is created; place compares it by identity to detect a
         * replaced controller.
         */
        final BlockEntity controller;
        /**
         * Last controller state that was accepted; place updates it after a state change passes
         * its checks.
         */
        BlockState controllerState;
        /**
         * Blocks placed by this job, reported in the done and stopped messages.
         */
        int placed;

        Job(ServerPlayer player, ServerLevel level, AssemblyBlueprint blueprint, List<Cell> pending) {
            this.player = player;
            this.level = level;
            this.blueprint = blueprint;
            // Copied into a deque so cells can be taken from the front as they are processed.
            this.pending = new ArrayDeque<>(pending);
            controller = level.getBlockEntity(blueprint.root());
            controllerState = level.getBlockState(blueprint.root());
        }
    }
}
