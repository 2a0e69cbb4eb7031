/*
 * Controller block entity of a multiblock machine built on the assembler base. On the server it
 * re-inspects its structure at intervals and spends a fixed amount of energy on each tick of
 * commissioning, advancing an assembly counter. Once the structure is valid and the counter is
 * full it is formed, and only then does the base class run patterns. Pattern kinds other than
 * crafting also need a matching module item in one of three slots. State reaches clients through
 * the update tag, whose render-only load branch fills the mirror fields used by the interpolating
 * animation clocks. On removal it closes viewers' menus, unbinds the structure and drops the
 * module items it can remove.
 */
package pt.renrovel.nexus;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import pt.renrovel.crafting.AssemblerBlock;
import pt.renrovel.crafting.AssemblerBlockEntity;
import pt.renrovel.crafting.CraftingPattern;
import pt.renrovel.crafting.ProcessingRecipes;

public final class NexusBlockEntity extends AssemblerBlockEntity {
    public static final int CAPACITY = 4_194_304;
    public static final int INPUT = 16_384;
    /**
     * Starts true so the first server tick always inspects the structure.
     */
    private boolean dirty = true;
    private boolean valid;
    private boolean commissioning;
    private boolean charging;
    private boolean dismantling;
    /**
     * Set only while saved modules are restored, so that restoring is not blocked by pending jobs.
     */
    private boolean loadingModules;
    private int assembly;
    private int renderModules;
    /**
     * Long.MIN_VALUE marks a structure that has never been checked and forces an inspection on the
     * next tick.
     */
    private long checked = Long.MIN_VALUE;
    /**
     * Game time at which the client last received state; the clocks below add the ticks elapsed
     * since then.
     */
    private long clientSnapshot;
    /**
     * Game time of the last serverTick that ran, so a second call in the same tick does nothing.
     */
    private long lastFactoryTick = Long.MIN_VALUE;
    /**
     * One animation counter per kind index 0 to 3, as given by kindIndex.
     */
    private final long[] sections = new long[4];
    private String renderKind = "crafting";
    private NexusStructure.Inspection inspection =
        new NexusStructure.Inspection(NexusStructure.Status.MISSING, null, 0);
    /**
     * Three slots, slot i accepting only the module item that module(i) returns. A stored stack is
     * always cut to one item, and changes are refused while jobs are queued.
     */
    private final SimpleContainer modules = new SimpleContainer(3) {
        @Override
        public boolean canPlaceItem(int slot, ItemStack stack) {
            return (loadingModules || jobs().isEmpty()) && slot >= 0 && slot < 3 && stack.is(NexusBlocks.module(slot));
        }

        @Override
        public void setItem(int slot, ItemStack stack) {
            // An empty stack clears the slot unless jobs are queued. A non-empty stack must also
            // pass canPlaceItem.
            if (slot < 0 || slot > 2 || (!loadingModules && !jobs().isEmpty())
                    || !stack.isEmpty() && !canPlaceItem(slot, stack)) return;
            super.setItem(slot, stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1));
            NexusBlockEntity.this.setChanged();
            NexusBlockEntity.this.sync();
        }

        @Override
        public ItemStack removeItem(int slot, int amount) {
            // Removal is blocked whenever jobs are queued, even while loadingModules is set.
            if (!jobs().isEmpty()) return ItemStack.EMPTY;
            ItemStack removed = super.removeItem(slot, amount);
            NexusBlockEntity.this.setChanged();
            NexusBlockEntity.this.sync();
            return removed;
        }

        @Override
        public ItemStack removeItemNoUpdate(int slot) {
            // Slots hold at most one item, so removing one empties the slot. The job lock,
            // setChanged and sync also apply here.
            return removeItem(slot, 1);
        }
    };

    public NexusBlockEntity(BlockPos pos, BlockState state) {
        super(NexusBlocks.ENTITY, pos, state, 16, CAPACITY, INPUT, 1_024);
    }

    /**
     * Maps a kind to its section index. "crafting" and any unknown kind share index 0, for example
     * "smelting" gives 2 and "anything" gives 0.
     */
    public static int kindIndex(String kind) {
        return switch (kind) {
            case "crushing" -> 1;
            case "smelting" -> 2;
            case "infusion" -> 3;
            default -> 0;
        };
    }
    @Override
    public String currentKind() {
        // Clients have no authoritative job state, so they report the kind last received in the
        // update tag.
        return level != null && level.isClientSide() ? renderKind : super.currentKind();
    }

    public double sectionClock(int kind, float partial) {
        boolean active = level != null && level.isClientSide()
            && getBlockState().getValue(AssemblerBlock.ACTIVE) && kindIndex(renderKind) == kind;
        // Stored count plus, while the client is active on this kind, the ticks since the last
        // snapshot clamped to 0..20 plus partial. For example sections[2]=100, 5 ticks elapsed and
        // partial 0.3 give 105.3; 30 ticks elapsed give 120.3.
        return sections[kind] + (active ? Math.clamp(level.getGameTime() - clientSnapshot, 0, 20) + partial : 0F);
    }

    public Direction facing() { return getBlockState().getValue(AssemblerBlock.FACING); }
    public Container modules() { return modules; }
    public int moduleMask() {
        // Clients use the mask from the update tag because their module container is not loaded
        // from it.
        if (level != null && level.isClientSide()) return renderModules;
        int mask = 0;
        for (int index = 0; index < 3; index++)
            if (modules.getItem(index).is(NexusBlocks.module(index))) mask |= 1 << index;
        return mask;
    }

    /**
     * A stale valid flag does not count once invalidateStructure has asked for a re-inspection.
     */
    public boolean validStructure() { return valid && !dirty; }
    public boolean formed() { return validStructure() && assembly == NexusLayout.ASSEMBLY_TICKS; }
    public int assembly() { return assembly; }
    public boolean commissioning() { return commissioning; }
    public boolean charging() { return charging; }
    public NexusStructure.Inspection inspection() { return inspection; }
    public void invalidateStructure() { dirty = true; }
    @Override protected boolean machineReady() { return formed(); }
    @Override public boolean acceptsPattern(CraftingPattern pattern) {
        return pattern != null && ProcessingRecipes.known(pattern.kind());
    }

    @Override public boolean supportsPattern(CraftingPattern pattern) {
        if (!acceptsPattern(pattern) || !formed()) return false;
        // Bits 1, 2 and 4 match slots 0, 1 and 2. "crafting" needs no module, and any other known
        // kind not listed needs the infusion bit.
        return switch (pattern.kind()) {
            case "crafting" -> true;
            case "crushing" -> (moduleMask() & 1) != 0;
            case "smelting" -> (moduleMask() & 2) != 0;
            default -> (moduleMask() & 4) != 0;
        };
    }

    /**
     * Only sets the commissioning flag; the energy check here is a precondition, and the cost is
     * actually paid tick by tick in serverTick.
     */
    public boolean startAssembly() {
        if (live() && validStructure() && assembly != NexusLayout.ASSEMBLY_TICKS && energy().stored() >= NexusLayout.ASSEMBLY_COST) {
            commissioning = true; setChanged(); sync(); return true;
        }
        return false;
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, NexusBlockEntity root) {
        if (!root.live() || root.lastFactoryTick == level.getGameTime()) return;
        root.lastFactoryTick = level.getGameTime();
        // Values from before this tick, compared at the end to decide whether clients need an
        // update.
        boolean oldValid = root.valid;
        boolean oldCharging = root.charging;
        String oldKind = root.currentKind();
        long oldClock = root.animationTicks();
        // Re-inspects when marked dirty, when never checked, or once 20 ticks have passed since
        // the last check.
        if (root.dirty || root.checked == Long.MIN_VALUE || level.getGameTime() - root.checked >= 20) {
            root.inspection = NexusStructure.inspect(root);
            root.valid = root.inspection.complete();
            root.dirty = false;
            root.checked = level.getGameTime();
            // A valid result binds the parts, passing whether assembly has started. An UNLOADED
            // result leaves the current binding in place, and any other failure unbinds.
            if (root.valid) NexusStructure.bind(root, root.assembly > 0);
            else if (root.inspection.status() != NexusStructure.Status.UNLOADED) NexusStructure.unbind(root);
        }
        // Reset each tick so charging is true only on a tick that actually paid.
        root.charging = false;
        if (root.valid && root.commissioning && root.assembly < NexusLayout.ASSEMBLY_TICKS
                && root.energy().extract(NexusLayout.ASSEMBLY_COST, true) == NexusLayout.ASSEMBLY_COST) {
            root.energy().extract(NexusLayout.ASSEMBLY_COST, false); root.assembly++; root.charging = true;
            root.setChanged();
            // The first paid tick rebinds with the started flag, since the earlier bind in this
            // tick ran while assembly was still 0.
            if (root.assembly == 1) NexusStructure.bind(root, true);
            // On the final tick commissioning ends, so no further energy is drawn.
            if (root.assembly == NexusLayout.ASSEMBLY_TICKS) { root.commissioning = false; root.charging = false; }
        }
        // The base machine tick runs after assembly progress, so a structure formed on this tick
        // can already work.
        AssemblerBlockEntity.serverTick(level, pos, state, root);
        // Whenever the base animation clock advanced, the section of the kind last paid for
        // advances by one.
        if (root.animationTicks() > oldClock) { root.sections[kindIndex(root.lastPaidKind())]++; root.setChanged(); }
        // Also syncs every fourth tick while charging, which matches the 0..4 clamp in
        // clientAssembly.
        if (oldValid != root.valid || oldCharging != root.charging || !oldKind.equals(root.currentKind())
                || root.charging && level.getGameTime() % 4 == 0) root.sync();
    }

    public double clientAssembly(float partial) {
        // For example assembly 10 while charging, with 2 ticks since the snapshot and partial 0.5,
        // gives 12.5; after 9 ticks the clamp holds it at 14.5.
        return assembly + (charging && level != null ? Math.clamp(level.getGameTime() - clientSnapshot, 0, 4) + partial : 0F);
    }

    private void sync() {
        // Server only, with UPDATE_CLIENTS, so the block's neighbours are not notified.
        if (level != null && !level.isClientSide()) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    @Override public void setLevel(Level level) { super.setLevel(level); clientSnapshot = level.getGameTime(); }
    @Override public boolean stillValid(Player player) {
        return !isRemoved() && !dismantling && level != null && level.getBlockEntity(worldPosition) == this
            && player.distanceToSqr(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5) <= 256D;
    }
    @Override public Component getDisplayName() { return Component.translatable("block.renrovel.quantum_nexus"); }
    @Override public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) { return new NexusMenu(id, inv, this); }

    @Override protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putInt("assembly", assembly);
        output.putBoolean("commissioning", commissioning);
        for (int index = 0; index < 4; index++) output.putLong("section_" + index, sections[index]);
        // The first argument of NonNullList.of is the default element; the three slots follow it.
        ContainerHelper.saveAllItems(
            output.child("modules"),
            NonNullList.of(ItemStack.EMPTY, modules.getItem(0), modules.getItem(1), modules.getItem(2))
        );
    }

    @Override protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Clamped so a saved value outside 0..ASSEMBLY_TICKS cannot skip or overshoot assembly.
        assembly = Math.clamp(input.getIntOr("assembly", 0), 0, NexusLayout.ASSEMBLY_TICKS);
        clientSnapshot = level == null ? 0L : level.getGameTime();
        for (int index = 0; index < 4; index++)
            sections[index] = Math.max(0L, input.getLongOr("section_" + index, 0L));
        // Tags carrying render_only fill only the client mirror fields and return early, leaving
        // jobs and modules untouched.
        if (input.getBooleanOr("render_only", false)) {
            valid = input.getBooleanOr("formed_structure", false);
            dirty = false;
            charging = input.getBooleanOr("assembly_paid", false);
            renderModules = input.getIntOr("module_mask", 0) & 7;
            renderKind = input.getStringOr("working_kind", "crafting");
            return;
        }
        commissioning = input.getBooleanOr("commissioning", false);
        NonNullList<ItemStack> stacks = NonNullList.withSize(3, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(input.childOrEmpty("modules"), stacks);
        // The flag is set so setItem accepts the saved modules even if the base load restored
        // queued jobs.
        loadingModules = true;
        for (int slot = 0; slot < 3; slot++) if (stacks.get(slot).is(NexusBlocks.module(slot))) modules.setItem(slot, stacks.get(slot));
        loadingModules = false;
        // Runtime state is rebuilt rather than trusted, so the next tick re-inspects the structure
        // and rebinds it.
        dirty = true; valid = false; charging = false; checked = Long.MIN_VALUE; lastFactoryTick = Long.MIN_VALUE;
    }

    @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        tag.putInt("assembly", assembly);
        tag.putBoolean("formed_structure", validStructure());
        tag.putBoolean("assembly_paid", charging);
        tag.putInt("module_mask", moduleMask());
        // Uses the base kind so the server's working kind is what clients receive.
        tag.putString("working_kind", super.currentKind());
        for (int i = 0; i < 4; i++) tag.putLong("section_" + i, sections[i]);
        return tag;
    }

    @Override public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // Skips repeated calls and the case where a different block entity now holds this
        // position.
        if (dismantling || level != null && level.getBlockEntity(pos) != null && level.getBlockEntity(pos) != this) return;
        dismantling = true;
        if (level != null && !level.isClientSide()) {
            // Close every menu still showing this nexus before the modules are dropped.
            for (Player viewer : level.players())
                if (viewer instanceof ServerPlayer watcher
                        && viewer.containerMenu instanceof NexusMenu menu
                        && menu.references(this)) watcher.closeContainer();
            // Unbinds the structure and runs base removal before draining the modules; a slot
            // whose removal is refused yields an empty stack and drops nothing.
            NexusStructure.unbind(this); super.preRemoveSideEffects(pos, state);
            for (int slot = 0; slot < 3; slot++) {
                ItemStack removed = modules.removeItemNoUpdate(slot);
                if (!removed.isEmpty()) Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, removed);
            }
        }
    }
}
