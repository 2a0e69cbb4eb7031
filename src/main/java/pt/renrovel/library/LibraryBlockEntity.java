/*
 * Runs the controller of a Library shell. It inspects the surrounding structure every 20 ticks or
 * when marked dirty. Once commissioned, it spends stored energy on each assembly step, then pays a
 * maintenance charge on every tick it stays online. Patterns come from an archive keyed by a UUID,
 * which the entity must claim through LibraryArchives. serverTick derives the dirty, valid,
 * commissioning, charging and online flags in a fixed order. sync pushes a render-only tag that
 * loadAdditional applies without touching the archive id or the energy. Removal releases the
 * archive, closes menus that reference this entity and unbinds the structure.
 */
package pt.renrovel.library;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import pt.renrovel.crafting.AssemblerBlock;
import pt.renrovel.crafting.CraftingNetwork;
import pt.renrovel.crafting.CraftingPattern;
import pt.renrovel.crafting.PatternProvider;
import pt.renrovel.energy.EnergyBuffer;
import pt.renrovel.energy.EnergyTransfer;
import pt.renrovel.network.RenroVelReceiver;

public final class LibraryBlockEntity extends BlockEntity implements MenuProvider, RenroVelReceiver, PatternProvider {
    public static final int CAPACITY = 256_000;
    public static final int INPUT = 2048; // total energy accepted per tick from all sources
    public static final int MAINTENANCE = 16;
    /**
     * A fresh random id for a newly placed controller; loadAdditional replaces it with the saved
     * one.
     */
    private UUID archiveId = UUID.randomUUID();
    private final EnergyBuffer energy = new EnergyBuffer(CAPACITY, INPUT, MAINTENANCE * 16L);
    /**
     * Starts true so the first server tick runs an inspection.
     */
    private boolean dirty = true;
    private boolean valid;
    private boolean commissioning;
    private boolean charging;
    private boolean online;
    private boolean removing;
    private int assembly;
    private long animation;
    /**
     * Long.MIN_VALUE stands for "never", both here and in the next two fields: it forces an
     * inspection, and it lets the first tick and the first receive pass their same-tick checks.
     */
    private long checked = Long.MIN_VALUE;
    private long lastTick = Long.MIN_VALUE;
    private long lastReceive = Long.MIN_VALUE;
    private long received;
    /**
     * Game time of the last received update, used as the base for client-side interpolation.
     */
    private long clientAt;
    /**
     * Placeholder result until the first inspection replaces it.
     */
    private LibraryStructure.Inspection inspection = new LibraryStructure.Inspection(
            LibraryStructure.Status.MISSING, null, 0
    );

    public LibraryBlockEntity(BlockPos pos, BlockState state) {
        super(LibraryBlocks.ENTITY, pos, state);
    }

    public Direction facing() {
        return getBlockState().getValue(AssemblerBlock.FACING);
    }

    public UUID archiveId() {
        return archiveId;
    }

    /**
     * True only for the server-side instance still registered at its own position and not being
     * removed; archive access, energy intake and sync all depend on it.
     */
    public boolean live() {
        return !removing && !isRemoved()
                && level instanceof ServerLevel
                && level.getBlockEntity(worldPosition) == this;
    }

    /**
     * Null on the client or when not live; otherwise the archive that LibraryArchives reports as
     * owned by this position.
     */
    public LibraryArchives.Archive archive() {
        return live()
                ? LibraryArchives.get((ServerLevel) level).owned(archiveId, (ServerLevel) level, worldPosition)
                : null;
    }

    public boolean claimArchive() {
        return live()
                && LibraryArchives.get((ServerLevel) level).claim(archiveId, (ServerLevel) level, worldPosition) != null;
    }

    public boolean validStructure() {
        return valid && !dirty;
    }

    /**
     * Formed means a valid, re-checked structure whose assembly counter has reached ASSEMBLY_TICKS
     * (240).
     */
    public boolean formed() {
        return validStructure() && assembly == LibraryLayout.ASSEMBLY_TICKS;
    }

    /**
     * The archive check means a lost claim drops the reported state even while the online flag is
     * still set.
     */
    public boolean online() {
        return online && formed() && archive() != null;
    }

    public int assembly() {
        return assembly;
    }

    public boolean charging() {
        return charging;
    }

    public LibraryStructure.Inspection inspection() {
        return inspection;
    }

    /**
     * Clears online at once and forces a full inspection on the next tick; sync tells clients
     * straight away.
     */
    public void invalidateStructure() {
        dirty = true;
        online = false;
        sync();
    }

    @Override
    public EnergyBuffer energy() {
        return energy;
    }

    @Override
    public long receiveFrom(EnergyBuffer source, long budget) {
        if (!live() || budget < 0) return 0;
        long now = level.getGameTime();
        if (lastReceive != now) {
            lastReceive = now;
            received = 0;
        }
        long moved = EnergyTransfer.move(source, energy, Math.min(budget, INPUT - received));
        received += moved;
        if (moved > 0) setChanged();
        return moved;
    }

    public boolean startAssembly() {
        // Commissioning needs a valid, charged structure that is not yet formed and an archive this root owns.
        if (!live() || !validStructure() || assembly == LibraryLayout.ASSEMBLY_TICKS
                || energy.stored() < LibraryLayout.ASSEMBLY_COST || !claimArchive()) return false;
        // Only sets the request flag; serverTick does the per-tick spending.
        commissioning = true;
        setChanged();
        sync();
        return true;
    }

    /**
     * Each tick runs these steps in order: claim the archive, re-inspect if due, spend one
     * assembly step if commissioning, pay maintenance to stay online, then sync if anything
     * visible changed.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, LibraryBlockEntity root) {
        // Guards against a second tick in the same game time.
        if (!root.live() || root.lastTick == level.getGameTime()) return;
        root.lastTick = level.getGameTime();
        boolean previous = root.online;
        boolean oldValid = root.valid;
        boolean oldCharging = root.charging;
        // The claim is retried every tick; without ownership the structure neither assembles nor
        // goes online.
        boolean owner = root.claimArchive();
        if (root.dirty || root.checked == Long.MIN_VALUE || level.getGameTime() - root.checked >= 20) {
            root.inspection = LibraryStructure.inspect(root);
            root.valid = root.inspection.complete();
            root.dirty = false;
            root.checked = level.getGameTime();
            if (root.valid) {
                // The flag passed to bind is true once any assembly progress exists.
                LibraryStructure.bind(root, root.assembly > 0);
            } else if (root.inspection.status() != LibraryStructure.Status.UNLOADED) {
                LibraryStructure.unbind(root);
            }
        }

        // Reset each tick; it stays true only if an assembly step is paid this tick.
        root.charging = false;
        // A simulated extract followed by the real one means no partial payment is ever taken.
        // Short of 256 stored energy, commissioning pauses with its progress kept. A full run
        // costs 240 × 256 = 61,440.
        if (owner && root.valid && root.commissioning && root.assembly < LibraryLayout.ASSEMBLY_TICKS
                && root.energy.extract(LibraryLayout.ASSEMBLY_COST, true) == LibraryLayout.ASSEMBLY_COST) {
            root.energy.extract(LibraryLayout.ASSEMBLY_COST, false);
            root.assembly++;
            root.charging = true;
            if (root.assembly == 1) {
                LibraryStructure.bind(root, true);
            }
            if (root.assembly == LibraryLayout.ASSEMBLY_TICKS) {
                root.commissioning = false;
                root.charging = false;
            }
            root.setChanged();
        }

        // Online needs 16 energy this tick, again simulated first and then committed.
        root.online = owner && root.formed() && root.energy.extract(MAINTENANCE, true) == MAINTENANCE;
        if (root.online) {
            root.energy.extract(MAINTENANCE, false);
            root.animation++;
            root.setChanged();
        }
        // Besides flag changes, this syncs every 20 ticks, and every 4 while charging. These
        // periods match the clamps in clientAssembly and clientClock.
        if (previous != root.online || oldValid != root.valid || oldCharging != root.charging
                || level.getGameTime() % 20 == 0 || (root.charging && level.getGameTime() % 4 == 0)) {
            root.sync();
        }
    }

    @Override public BlockPos patternPosition() { return worldPosition; }

    @Override
    public CraftingPattern patternAt(int slot) {
        var archive = archive();
        return archive == null ? null : archive.pattern(slot);
    }

    @Override
    public List<Installed> installedPatterns() {
        var archive = archive();
        return archive == null ? List.of() : archive.catalogue();
    }

    @Override
    public boolean patternsAvailable() {
        return online();
    }

    public boolean locked(int installedIndex) {
        // Server only; it asks the crafting network whether the installed pattern at this index is
        // in use.
        return live() && CraftingNetwork.patternInUse((ServerLevel) level, worldPosition, installedIndex);
    }

    public double clientAssembly(float partial) {
        // Adds the ticks since the last update, clamped to 0..4, plus the partial tick while
        // charging. Example: assembly 100, two ticks after an update, partial 0.5, gives 102.5.
        return assembly + (charging && level != null ? Math.clamp(level.getGameTime() - clientAt, 0, 4) + partial : 0);
    }

    public double clientClock(float partial) {
        // Same interpolation as clientAssembly for the online animation, clamped to the 20-tick
        // sync period.
        return animation + (online && level != null ? Math.clamp(level.getGameTime() - clientAt, 0, 20) + partial : 0);
    }

    public boolean renderOnline() {
        return online;
    }

    private void sync() {
        // Does nothing on the client or once removal has started.
        if (live()) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    public boolean stillValid(Player player) {
        // Unlike live(), this works on either side; 256 is 16 blocks squared, measured to the
        // block centre.
        return !removing && !isRemoved() && level != null && level.getBlockEntity(worldPosition) == this
                && player.distanceToSqr(worldPosition.getX() + .5, worldPosition.getY() + .5, worldPosition.getZ() + .5) <= 256;
    }

    @Override public Component getDisplayName() { return Component.translatable("block.renrovel.quantum_library"); }

    public AbstractContainerMenu createMenu(int syncId, Inventory inventory, Player player) {
        // Tries to claim the archive before opening; the menu is built whether or not the claim
        // succeeds.
        claimArchive();
        return new LibraryMenu(syncId, inventory, this);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        // Only the persistent fields are written; valid, online and charging are re-derived by
        // ticking.
        super.saveAdditional(output);
        output.putString("archive", archiveId.toString());
        output.putLong("energy", energy.stored());
        output.putInt("assembly", assembly);
        output.putBoolean("commissioning", commissioning);
        output.putLong("animation", animation);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Out-of-range saved values are clamped: assembly to 0..240, animation to at least 0.
        assembly = Math.clamp(input.getIntOr("assembly", 0), 0, LibraryLayout.ASSEMBLY_TICKS);
        animation = Math.max(0, input.getLongOr("animation", 0));
        clientAt = level == null ? 0 : level.getGameTime();
        // Marks a tag built by getUpdateTag. It applies only the display flags and returns before
        // the archive and energy fields, which such a tag lacks.
        if (input.getBooleanOr("render_only", false)) {
            valid = input.getBooleanOr("valid", false);
            online = input.getBooleanOr("online", false);
            charging = input.getBooleanOr("charging", false);
            // Cleared so that validStructure() on the client reflects the sent value.
            dirty = false;
            return;
        }
        try {
            archiveId = UUID.fromString(input.getStringOr("archive", archiveId.toString()));
        } catch (IllegalArgumentException ignored) {
            archiveId = UUID.randomUUID();
        }
        energy.restore(input.getLongOr("energy", 0));
        commissioning = input.getBooleanOr("commissioning", false);
        // Transient state is reset so the next tick re-inspects and rebuilds every flag from
        // scratch.
        dirty = true;
        removing = false;
        charging = false;
        online = false;
        valid = false;
        lastReceive = Long.MIN_VALUE;
        checked = Long.MIN_VALUE;
        lastTick = Long.MIN_VALUE;
        received = 0;
    }

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder builder) {
        // The item form carries the saved archive UUID, stored energy and assembly progress.
        super.collectImplicitComponents(builder);
        // Nothing is added while the entity has no level.
        if (level != null) builder.set(DataComponents.CUSTOM_DATA, CustomData.of(saveCustomOnly(level.registryAccess())));
    }

    @Override
    protected void applyImplicitComponents(DataComponentGetter components) {
        // Restores the saved fields from the item's custom data; this is skipped when the entity
        // has no level yet.
        super.applyImplicitComponents(components);
        var data = components.get(DataComponents.CUSTOM_DATA);
        if (data != null && level != null) {
            loadCustomOnly(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), data.copyTag()));
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Carries only render fields plus the render_only marker, never the archive id or the
        // energy.
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("render_only", true);
        tag.putInt("assembly", assembly);
        tag.putLong("animation", animation);
        // Sends validStructure(), so a structure awaiting re-inspection shows as invalid.
        tag.putBoolean("valid", validStructure());
        tag.putBoolean("online", online);
        tag.putBoolean("charging", charging);
        return tag;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // Only the instance still at this position releases the archive and closes open menus.
        if (removing || (level != null && level.getBlockEntity(pos) != null
                && level.getBlockEntity(pos) != this)) return;
        if (level instanceof ServerLevel server) {
            var archive = archive();
            if (archive != null) archive.release(server, worldPosition);
            for (Player player : level.players()) {
                if (player instanceof ServerPlayer serverPlayer
                        && serverPlayer.containerMenu instanceof LibraryMenu menu && menu.references(this)) {
                    serverPlayer.closeContainer();
                }
            }
            LibraryStructure.unbind(this);
        }
        // Set after cleanup, so live() turns false and any repeated call returns early.
        removing = true;
        super.preRemoveSideEffects(pos, state);
    }
}
