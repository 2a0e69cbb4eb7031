/*
 * Runs a teleporter controller that is either a player-assembled gateway or a return gateway, and
 * holds an energy buffer, a commissioning counter and an activation ramp. serverTick drives it
 * once per game tick. It revalidates the structure through validateNow, spends energy to advance
 * assembly and keep the gate open, ramps activation, and, when the gate is ready, sends players
 * standing inside the ring through travel. Players act through TeleporterMenu, which calls
 * startAssembly, travel and toggle, each gated by accessible. Clients get state as an update tag
 * whose render_only flag tells loadAdditional not to revalidate there.
 */
package pt.renrovel.teleporter;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;

import pt.renrovel.RenroVel;
import pt.renrovel.assembly.AssemblyBlueprint;
import pt.renrovel.assembly.StructuralPartBlockEntity;
import pt.renrovel.assembly.StructuralParts;
import pt.renrovel.crafting.AssemblerBlock;
import pt.renrovel.energy.EnergyBuffer;
import pt.renrovel.energy.EnergyTransfer;
import pt.renrovel.network.RenroVelReceiver;

public final class TeleporterBlockEntity extends BlockEntity implements MenuProvider, RenroVelReceiver {
    /**
     * Energy units. An open gateway must hold TRAVEL_COST plus MAINTENANCE (262,208) to stay
     * powered, and INPUT caps what receiveFrom accepts in one game tick.
     */
    public static final int CAPACITY = 4 * 1024 * 1024;
    public static final int INPUT = 16 * 1024;
    public static final int TRAVEL_COST = 256 * 1024;
    public static final int MAINTENANCE = 64;
    /**
     * Activation rises toward this by 2 per powered tick (60 ticks from zero) and falls by 3
     * otherwise (40 ticks from full).
     */
    public static final int FULL_ACTIVATION = 120;

    private final EnergyBuffer energy = new EnergyBuffer(CAPACITY, CAPACITY, CAPACITY);
    private int assembly;
    private int activation;
    /**
     * Ticks of post-travel effect; travel sets it to 20 and serverTick counts it down, while
     * clients interpolate it from clientAt.
     */
    private int pulse;
    private boolean commissioning;
    private boolean enabled = true;
    private boolean valid;
    /**
     * Starts true so the first tick revalidates, and valid() reports false while it is set.
     */
    private boolean dirty = true;
    private boolean closing;
    /**
     * lastTick keeps serverTick from running twice in one game time, and nextCheck schedules the
     * periodic revalidation.
     */
    private long lastTick = Long.MIN_VALUE;
    private long nextCheck;
    /**
     * The game time and running total that cap received energy per tick.
     */
    private long lastReceive = Long.MIN_VALUE;
    private long received;
    private long clientAt;

    public TeleporterBlockEntity(BlockPos position, BlockState state) {
        super(Teleporters.ENTITY, position, state);
    }

    public Direction facing() { return getBlockState().getValue(AssemblerBlock.FACING); }
    public boolean returnGateway() { return getBlockState().is(Teleporters.RETURN); }
    @Override public EnergyBuffer energy() { return energy; }
    public int assembly() { return assembly; }
    public int activation() { return activation; }
    public boolean closing() { return closing; }
    /**
     * Pulse left on the client, counted from the game time the last update arrived; for example,
     * pulse 20 received at time T gives 14.5 at T+5 with partialTick .5.
     */
    public float clientPulse(float partialTick) {
        if (pulse == 0 || level == null) return 0;
        return Math.clamp(pulse - (level.getGameTime() - clientAt + partialTick), 0, 20);
    }
    public boolean enabled() { return enabled; }
    public boolean valid() { return valid && !dirty; }
    public boolean formed() { return valid() && assembly == TeleporterLayout.ASSEMBLY_TICKS; }
    public boolean ready() {
        return formed() && activation == FULL_ACTIVATION && enabled
                && (returnGateway() || energy.stored() >= TRAVEL_COST);
    }
    /**
     * Server-only check: false on the client, after removal, or once another block entity has
     * replaced this one at the position.
     */
    public boolean live() {
        return level instanceof ServerLevel && !isRemoved() && level.getBlockEntity(worldPosition) == this;
    }
    public void invalidate() { dirty = true; }

    /**
     * Rechecks the structure, schedules the next check 20 ticks ahead, and syncs clients only when
     * validity flipped.
     */
    public boolean validateNow() {
        if (!live()) return false;
        boolean was = valid;
        if (returnGateway()) {
            valid = true;
            // Return gateways check the fixed layout. Each cell's chunk must be loaded, air cells
            // must be empty, the root cell passes, and every other cell must be a return part.
            // They never commission, so assembly is set to full.
            for (TeleporterLayout.Cell cell : TeleporterLayout.CELLS) {
                BlockPos position = TeleporterLayout.position(worldPosition, facing(), cell);
                if (!level.hasChunkAt(position) || (cell.block() == Blocks.AIR
                        ? !level.getBlockState(position).isAir() : cell.block() != Teleporters.ROOT
                        && !level.getBlockState(position).is(Teleporters.RETURN_PART))) {
                    valid = false;
                    break;
                }
            }
            assembly = TeleporterLayout.ASSEMBLY_TICKS;
        } else {
            AssemblyBlueprint blueprint = AssemblyBlueprint.from(worldPosition, getBlockState());
            valid = blueprint != null && blueprint.cells().stream()
                    .allMatch(cell -> blueprint.check(level, cell) == AssemblyBlueprint.Status.PLACED);
            // Parts are rebound after a reload or a dirty mark even when validity is unchanged,
            // and they are marked assembling only once commissioning has begun.
            if (dirty || was != valid) {
                bind(valid, valid && assembly > 0);
                hideController(valid && assembly > 0);
            }
        }
        dirty = false;
        nextCheck = level.getGameTime() + 20;
        if (was != valid) sync();
        return valid;
    }

    /**
     * When active, conforms each part cell and claims part entities that are free or already owned
     * here; otherwise releases only parts owned by this controller. Air, root and unloaded cells
     * are skipped.
     */
    private void bind(boolean active, boolean assembling) {
        for (TeleporterLayout.Cell cell : TeleporterLayout.CELLS) {
            if (cell.block() == Blocks.AIR || cell.block() == Teleporters.ROOT) continue;
            BlockPos position = TeleporterLayout.position(worldPosition, facing(), cell);
            if (!level.hasChunkAt(position)) continue;
            if (active) StructuralParts.conform(level, position, cell.block(), worldPosition);
            if (level.getBlockEntity(position) instanceof StructuralPartBlockEntity part
                    && (active ? (part.owner() == null || part.owner().equals(worldPosition))
                    : worldPosition.equals(part.owner()))) part.claim(active ? worldPosition : null, assembling);
        }
    }

    /**
     * Writes the ACTIVE property only when it differs, so an unchanged state causes no block
     * update.
     */
    private void hideController(boolean value) {
        BlockState state = getBlockState();
        if (state.getValue(AssemblerBlock.ACTIVE) != value)
            level.setBlock(worldPosition, state.setValue(AssemblerBlock.ACTIVE, value), Block.UPDATE_CLIENTS);
    }

    /**
     * Creative players always pass; others need the advancement completed, and the result is false
     * if that advancement isn't registered.
     */
    public static boolean researched(ServerPlayer player) {
        if (player.isCreative()) return true;
        AdvancementHolder advancement = player.level().getServer()
                .getAdvancements().get(RenroVel.id("lore/portal_dossier"));
        return advancement != null && player.getAdvancements().getOrStartProgress(advancement).isDone();
    }

    /**
     * Starting needs only one step's energy; serverTick pauses commissioning whenever stored
     * energy is below ASSEMBLY_COST and resumes it once refilled.
     */
    public boolean startAssembly(ServerPlayer player) {
        if (!accessible(player) || !researched(player) || returnGateway() || commissioning
                || assembly == TeleporterLayout.ASSEMBLY_TICKS || !validateNow()
                || energy.stored() < TeleporterLayout.ASSEMBLY_COST) return false;
        commissioning = true;
        setChanged();
        sync();
        return true;
    }

    public void toggle() { enabled = !enabled; setChanged(); sync(); }

    public boolean travel(ServerPlayer player) {
        if (!accessible(player)) return false;
        if (player.isOnPortalCooldown()) {
            player.sendOverlayMessage(text("cooldown"));
            return false;
        }
        // Non-return gates must still be structurally valid, ready and free of a redstone signal
        // at the moment of travel.
        if (!returnGateway() && (!validateNow() || !ready() || level.hasNeighborSignal(worldPosition))) return false;
        if (!returnGateway() && !researched(player)) {
            player.sendOverlayMessage(text("research"));
            // serverTick's automatic scan skips players on cooldown, so this keeps it from
            // retrying the same player for 20 ticks.
            player.setPortalCooldown(20);
            return false;
        }
        boolean moved = TeleporterTravel.travel(this, player);
        // The pulse starts only on a successful move.
        if (moved) { pulse = 20; setChanged(); sync(); }
        return moved;
    }

    public static void serverTick(Level level, BlockPos position, BlockState state, TeleporterBlockEntity portal) {
        long now = level.getGameTime();
        // Skips the tick when this entity isn't live or has already ticked at this game time.
        if (!portal.live() || portal.lastTick == now) return;
        portal.lastTick = now;
        if (portal.dirty || now >= portal.nextCheck) portal.validateNow();
        int oldAssembly = portal.assembly;
        int oldActivation = portal.activation;
        int oldPulse = portal.pulse;
        // Each commissioning tick costs ASSEMBLY_COST and adds one, so a full build takes 160
        // ticks and 655,360 energy. The first step claims the parts and switches the controller's
        // ACTIVE state.
        if (portal.valid() && portal.commissioning && portal.energy.stored() >= TeleporterLayout.ASSEMBLY_COST) {
            portal.energy.extract(TeleporterLayout.ASSEMBLY_COST, false);
            portal.assembly++;
            if (portal.assembly == 1) {
                portal.bind(true, true);
                portal.hideController(true);
            }
            portal.commissioning = portal.assembly < TeleporterLayout.ASSEMBLY_TICKS;
            portal.setChanged();
        }
        // A formed return gateway is always powered. Other gates must also be enabled, in the
        // overworld and free of a redstone signal, and must hold enough to pay one maintenance
        // tick and still afford a travel.
        boolean powered = portal.formed() && (portal.returnGateway() || portal.enabled
                && level.dimension().equals(Level.OVERWORLD) && !level.hasNeighborSignal(position)
                && portal.energy.stored() >= TRAVEL_COST + MAINTENANCE);
        if (powered && !portal.returnGateway()) { portal.energy.extract(MAINTENANCE, false); portal.setChanged(); }
        // closing is true whenever the gate is unpowered, even at zero activation.
        portal.closing = !powered;
        portal.activation = powered ? Math.min(FULL_ACTIVATION, portal.activation + 2)
                : Math.max(0, portal.activation - 3);
        portal.pulse = Math.max(0, portal.pulse - 1);
        // Clients are updated on activation or assembly changes, and on the pulse only once, when
        // it reaches zero.
        if (oldActivation != portal.activation || oldAssembly != portal.assembly
                || oldPulse > 0 && portal.pulse == 0) portal.sync();
        // Every fifth tick, players are searched in a box centred three blocks behind and three
        // blocks above the controller.
        if (portal.ready() && now % 5 == 0) {
            BlockPos center = position.relative(portal.facing().getOpposite(), 3).above(3);
            AABB area = new AABB(center).inflate(2.2, 2.4, 2.2);
            for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, area)) {
                // distance behind the controller along its facing axis
                double depth = -((player.getX() - position.getX() - .5) * portal.facing().getStepX()
                        + (player.getZ() - position.getZ() - .5) * portal.facing().getStepZ());
                // Only players 2.2 to 3.4 blocks behind the controller's centre, around the ring
                // at depth 3, are sent through.
                if (Math.abs(depth - 2.8) < .6 && !player.isOnPortalCooldown()) portal.travel(player);
            }
        }
    }

    /**
     * Requires an alive, non-spectator player in the same level within 10 blocks (squared distance
     * 100) of the point one block above the controller's base centre.
     */
    public boolean accessible(Player player) {
        return live() && player.level() == level && player.isAlive() && !player.isSpectator()
                && player.distanceToSqr(worldPosition.getX() + .5, worldPosition.getY() + 1,
                worldPosition.getZ() + .5) <= 100;
    }

    /**
     * Return gateways refuse energy. Others accept at most INPUT per game tick summed over all
     * sources; for example, two sources offering 10,000 each in one tick get 10,000 and 6,384.
     */
    @Override public long receiveFrom(EnergyBuffer source, long maxAmount) {
        if (maxAmount < 0) throw new IllegalArgumentException("negative energy budget");
        if (!live() || returnGateway()) return 0;
        long now = level.getGameTime();
        if (lastReceive != now) { lastReceive = now; received = 0; }
        long moved = EnergyTransfer.move(source, energy, Math.min(maxAmount, INPUT - received));
        received += moved;
        if (moved > 0) setChanged();
        return moved;
    }

    public static Component text(String key, Object... args) {
        return Component.translatable("gui.renrovel.teleporter." + key, args);
    }
    @Override public Component getDisplayName() {
        return text(returnGateway() ? "return_title" : "title");
    }
    @Override public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        // Out of reach, no menu opens. Validating first gives the menu current validity.
        if (!accessible(player)) return null;
        validateNow();
        return new TeleporterMenu(id, inventory, this);
    }

    private void sync() { if (live()) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS); }
    /**
     * Only energy, assembly progress, commissioning and enabled are persisted, so activation,
     * pulse and validity restart from their defaults after a reload.
     */
    @Override protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        out.putLong("energy", energy.stored());
        out.putInt("assembly", assembly);
        out.putBoolean("commissioning", commissioning);
        out.putBoolean("enabled", enabled);
    }
    @Override protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        energy.restore(in.getLongOr("energy", 0));
        assembly = Math.clamp(in.getIntOr("assembly", 0), 0, TeleporterLayout.ASSEMBLY_TICKS);
        // A completed assembly never resumes commissioning.
        commissioning = assembly < TeleporterLayout.ASSEMBLY_TICKS && in.getBooleanOr("commissioning", false);
        enabled = in.getBooleanOr("enabled", true);
        // Update tags carry render_only, so clients keep the sent valid flag. Data loaded from
        // disk lacks it, which forces revalidation on the next server tick.
        dirty = !in.getBooleanOr("render_only", false);
        valid = in.getBooleanOr("valid", false);
        activation = Math.clamp(in.getIntOr("activation", 0), 0, FULL_ACTIVATION);
        pulse = Math.clamp(in.getIntOr("pulse", 0), 0, 20);
        closing = in.getBooleanOr("closing", false);
        // The arrival time that clientPulse counts from.
        clientAt = level == null ? 0 : level.getGameTime();
    }
    /**
     * Sends valid() rather than the raw flag, so clients see false while the server has a recheck
     * pending.
     */
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("render_only", true);
        tag.putBoolean("valid", valid());
        tag.putBoolean("enabled", enabled);
        tag.putInt("assembly", assembly);
        tag.putInt("activation", activation);
        tag.putInt("pulse", pulse);
        tag.putBoolean("closing", closing);
        tag.putLong("energy", energy.stored());
        return tag;
    }
    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
    /**
     * Releases the parts this controller claimed before the block goes away.
     */
    @Override public void preRemoveSideEffects(BlockPos position, BlockState state) {
        if (level instanceof ServerLevel && !returnGateway()) bind(false, false);
        super.preRemoveSideEffects(position, state);
    }
}
