/*
 * Runs one forestry machine. Each server tick it re-inspects its multiblock when needed and spends
 * stored energy to finish assembly. It then plants a sapling from slot 0 at the tree position,
 * bone-meals it when the fertilizer module and bone meal are present, and harvests a grown tree
 * piece by piece into output slots 1 to 9. The harvest list, the tracked species and the piece in
 * progress are saved with the world and checked again on load. Energy arrives through receiveFrom
 * under a per-tick cap, and a light update tag carries only render data to clients, where the
 * clock helpers interpolate between syncs.
 */
package pt.renrovel.forestry;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.BoneMealItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import pt.renrovel.RenroVel;
import pt.renrovel.crafting.AssemblerBlock;
import pt.renrovel.energy.EnergyBuffer;
import pt.renrovel.energy.EnergyTransfer;
import pt.renrovel.energy.ForestryCore;
import pt.renrovel.machine.BulkWorkBudget;
import pt.renrovel.machine.MachineUpgrade;
import pt.renrovel.machine.MachineUpgrades;
import pt.renrovel.machine.StructureCheck;
import pt.renrovel.network.LinkedMachine;
import pt.renrovel.network.MachineItemLink;
import pt.renrovel.network.MachineLinkSettingsMenu;
import pt.renrovel.network.RenroVelReceiver;

public final class ForestryBlockEntity extends BlockEntity implements MenuProvider, WorldlyContainer, RenroVelReceiver, LinkedMachine {
   /**
    * Status codes go to the menu as raw ints (menuData index 2), so each value here must keep
    * its number.
    */
   public static final int IDLE = 0;
   public static final int PLANTING = 1;
   public static final int GROWING = 2;
   public static final int HARVESTING = 3;
   public static final int OUTPUT_FULL = 4;
   public static final int NO_ENERGY = 5;
   public static final int NO_SEEDS = 6;
   public static final int STRUCTURE = 7;
   public static final int UNLOADED = 8;
   public static final int UNSAFE = 9;
   public static final int UNCLAIMED = 10;
   public static final int DISABLED = 11;
   public static final int FERTILIZING = 12;
   /**
    * Both tables are cloned before being handed out, so callers never change the shared arrays.
    */
   private static final int[] OUTPUTS = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9};
   private static final int[] INPUTS = new int[]{0, 12};
   /**
    * Slot layout: 0 holds seeds, 1 to 9 are outputs, 10 the upgrade module, 11 the fertilizer
    * module and 12 bone meal.
    */
   private final NonNullList<ItemStack> items = NonNullList.withSize(13, ItemStack.EMPTY);
   private final ForestryCore core = new ForestryCore();
   private final MachineItemLink link = new MachineItemLink();
   /**
    * Blocks of the current tree still to be cut, in scan order; harvest always works on the head,
    * and loading keeps at most 256 entries.
    */
   private final ArrayList<TreeHarvest.Piece> queue = new ArrayList<>();
   /**
    * Species planted or adopted at the tree position; null means none, and the saved queue is only
    * read back while this is set.
    */
   private TreeSpecies tracked;
   /**
    * Queue head whose energy cost and drops were fixed on its first attempt, so a piece stalled by
    * full outputs or low energy yields the same items when it finally breaks.
    */
   private TreeHarvest.Piece pending;
   private List<ItemStack> drops = List.of();
   private int pendingCost;
   /**
    * Starts true so the first tick inspects the structure; invalidateStructure sets it again.
    */
   private boolean dirty = true;
   private boolean valid;
   /**
    * Set by startAssembly; serverTick then pays for one assembly step per tick until assembly
    * reaches ASSEMBLY_TICKS.
    */
   private boolean commissioning;
   /**
    * True only on ticks where an assembly step was paid; clients use it to interpolate assembly
    * progress.
    */
   private boolean charging;
   private boolean enabled = true;
   /**
    * Set in preRemoveSideEffects so live and stillValid turn false while the block is being torn
    * down.
    */
   private boolean removing;
   private int assembly;
   private int status;
   private int animationRemaining;
   private int clientModule;
   /**
    * Long.MIN_VALUE never equals a real game time, so the first tick always runs and the first
    * receive resets the per-tick counter.
    */
   private long checked = Long.MIN_VALUE;
   private long lastTick = Long.MIN_VALUE;
   private long lastReceive = Long.MIN_VALUE;
   /**
    * Energy accepted during the game tick stored in lastReceive.
    */
   private long received;
   /**
    * Render clock that counts active ticks; it is saved as animation and sent to clients, separate
    * from core.clock.
    */
   private long clock;
   /**
    * Client game time when the last update arrived, the base for clientClock and clientAssembly.
    */
   private long clientAt;
   private BlockPos renderTarget;
   /**
    * Per-position phase passed to StructureCheck.due to decide when the periodic inspection of
    * this machine falls due.
    */
   private final int inspectionPhase;
   private ForestryStructure.Inspection inspection = new ForestryStructure.Inspection(ForestryStructure.Status.MISSING, null, 0);

   public ForestryBlockEntity(BlockPos pos, BlockState state) {
      super(ForestryBlocks.ENTITY, pos, state);
      this.inspectionPhase = StructureCheck.phase(pos);
   }

   public Direction facing() {
      return this.getBlockState().getValue(AssemblerBlock.FACING);
   }

   public boolean hasFertilizer() {
      return this.items.get(11).is(RenroVel.FERTILIZER_MODULE);
   }

   public ForestryCore core() {
      return this.core;
   }

   @Override
   public EnergyBuffer energy() {
      return this.core.energy();
   }

   @Override
   public MachineItemLink itemLink() {
      return this.link;
   }

   @Override
   public int[] linkOutputs() {
      return OUTPUTS.clone();
   }

   /**
    * True only on the server and only while this object is still the block entity at its position,
    * so stale or client copies never act.
    */
   public boolean live() {
      return !this.removing && !this.isRemoved() && this.level instanceof ServerLevel && this.level.getBlockEntity(this.worldPosition) == this;
   }

   public BlockPos treePosition() {
      return ForestryLayout.tree(this.worldPosition, this.facing());
   }

   public int status() {
      return this.status;
   }

   public int assembly() {
      return this.assembly;
   }

   public int queued() {
      return this.queue.size();
   }

   public boolean enabled() {
      return this.enabled;
   }

   /**
    * While dirty is set this is false until the next tick re-inspects, even if the last inspection
    * passed.
    */
   public boolean validStructure() {
      return this.valid && !this.dirty;
   }

   /**
    * Formed means a valid structure whose assembly has reached ASSEMBLY_TICKS; until then act only
    * reports STRUCTURE or UNLOADED.
    */
   public boolean formed() {
      return this.validStructure() && this.assembly == ForestryLayout.ASSEMBLY_TICKS;
   }

   public ForestryStructure.Inspection inspection() {
      return this.inspection;
   }

   /**
    * Marks the structure for re-inspection on the next serverTick and pushes the now-invalid state
    * to clients.
    */
   public void invalidateStructure() {
      this.dirty = true;
      this.sync();
   }

   /**
    * Accepts energy up to core.inputLimit per game tick across all sources. With a limit of 1000
    * and 600 already taken this tick, a budget of 800 is cut to 400. A negative budget or a dead
    * entity accepts nothing.
    */
   @Override
   public long receiveFrom(EnergyBuffer source, long budget) {
      if (!this.live() || budget < 0L) return 0L;
      long now = this.level.getGameTime();
      // The first transfer of a new tick resets the running total.
      if (this.lastReceive != now) {
         this.lastReceive = now;
         this.received = 0;
      }

      budget = Math.min(budget, this.core.inputLimit() - this.received);
      long n = EnergyTransfer.move(source, this.energy(), budget);
      this.received += n;
      if (n > 0L) this.level.blockEntityChanged(this.worldPosition);

      return n;
   }

   /**
    * Only arms commissioning, and no energy is taken here. The stored check just refuses to start
    * when one step's cost isn't available; each later tick pays ASSEMBLY_COST for one step.
    */
   public boolean startAssembly() {
      if (!this.live()) return false;
      if (!this.validStructure() || this.assembly == ForestryLayout.ASSEMBLY_TICKS) return false;
      if (this.energy().stored() < ForestryLayout.ASSEMBLY_COST) return false;

      this.commissioning = true;
      this.setChanged();
      this.sync();
      return true;
   }

   public boolean toggle() {
      if (!this.live()) return false;

      this.enabled = !this.enabled;
      this.setChanged();
      this.sync();
      return true;
   }

   /**
    * Claims a sapling or log already standing at the tree position when nothing is tracked or
    * queued. The first species whose sapling or log matches is chosen. A log is only adopted if a
    * harvest scan reports READY; otherwise the call fails without trying other species.
    */
   public boolean adoptTree() {
      if (!this.live() || !this.formed() || this.tracked != null || !this.queue.isEmpty()) return false;

      BlockState state = this.level.getBlockState(this.treePosition());
      for (TreeSpecies species : TreeSpecies.values()) {
         if (!state.is(species.sapling) && !state.is(species.log)) continue;
         if (state.is(species.log) && TreeHarvest.scan((ServerLevel) this.level, this.worldPosition, this.facing(), species).status() != TreeHarvest.Status.READY) return false;

         this.tracked = species;
         this.setChanged();
         return true;
      }

      return false;
   }

   /**
    * Per tick, in order: structure inspection, one paid assembly step, the link tick, the
    * animation countdown, one or more work operations, the block's ACTIVE property, and a client
    * sync when anything visible changed.
    */
   public static void serverTick(Level level, BlockPos pos, BlockState blockState, ForestryBlockEntity root) {
      // Skips a second call within the same game tick.
      if (!root.live() || root.lastTick == level.getGameTime()) return;

      root.lastTick = level.getGameTime();
      boolean before = root.valid;
      boolean wasCharging = root.charging;

      // Re-inspects when marked dirty or when the staggered periodic check is due.
      if (root.dirty || StructureCheck.due(level.getGameTime(), root.checked, root.inspectionPhase)) {
         root.inspection = ForestryStructure.inspect(root);
         root.valid = root.inspection.complete();
         root.dirty = false;
         root.checked = level.getGameTime();

         // A complete structure is bound when the inspection asks for it. An incomplete one is
         // unbound unless the cause was UNLOADED, in which case the existing binding is kept.
         if (root.valid) {
            if (root.inspection.needsBinding()) ForestryStructure.bind(root, root.assembly > 0);
         } else if (root.inspection.status() != ForestryStructure.Status.UNLOADED) {
            ForestryStructure.unbind(root);
         }
      }

      root.charging = false;
      // The trial extract must return the whole cost before the real extract, so a step is never
      // half paid. The first step binds the structure and the last step ends commissioning.
      if (root.valid && root.commissioning && root.assembly < ForestryLayout.ASSEMBLY_TICKS && root.energy().extract(ForestryLayout.ASSEMBLY_COST, true) == ForestryLayout.ASSEMBLY_COST) {
         root.energy().extract(ForestryLayout.ASSEMBLY_COST, false);
         root.assembly++;
         root.charging = true;
         if (root.assembly == 1) ForestryStructure.bind(root, true);
         if (root.assembly == ForestryLayout.ASSEMBLY_TICKS) {
            root.commissioning = false;
            root.charging = false;
         }
         root.setChanged();
      }

      root.link.tick(root);
      boolean wasActive = root.animationRemaining > 0;
      BlockPos previousTarget = root.renderTarget;
      root.animationRemaining = Math.max(0, root.animationRemaining - 1);

      // At speed level 5 the tick may run as many operations as BulkWorkBudget.claim grants;
      // otherwise it runs exactly one.
      int allowance = root.core.upgrade().is(MachineUpgrade.SPEED) && root.core.upgrade().level() == 5 ? BulkWorkBudget.claim(level, pos) : 1;
      for (int op = 0; op < allowance; op++) {
         // Operations after the first refill inputs through the link before running.
         if (op > 0) root.link.refillBatch(root);
         // When core.advance returns false, no further operation runs this tick.
         if (!root.core.advance()) break;

         root.act((ServerLevel) level);
         // Only harvesting carries on into further operations; planting, fertilizing and every
         // stall end the loop.
         if (root.status != HARVESTING) break;
      }

      boolean active = root.animationRemaining > 0;
      if (active) root.clock++;
      BlockState state = root.getBlockState();
      // The ACTIVE property is written only when it changes, avoiding a block update every tick.
      if (state.getValue(AssemblerBlock.ACTIVE) != active) level.setBlock(pos, state.setValue(AssemblerBlock.ACTIVE, active), Block.UPDATE_CLIENTS);
      level.blockEntityChanged(pos);
      // Syncs when validity, charging or activity changes, every 4 ticks while charging, every 10
      // while active or at once when the render target moves, and every 20 ticks regardless.
      if (before != root.valid
         || wasCharging != root.charging
         || wasActive != active
         || root.charging && level.getGameTime() % 4L == 0L
         || active && (!Objects.equals(previousTarget, root.renderTarget) || level.getGameTime() % 10L == 0L)
         || level.getGameTime() % 20L == 0L) root.sync();
   }

   /**
    * Performs one work operation and records its outcome in status; a redstone signal or the
    * toggle being off gives DISABLED.
    */
   private void act(ServerLevel serverLevel) {
      if (!this.formed()) {
         this.status = this.inspection.status() == ForestryStructure.Status.UNLOADED ? UNLOADED : STRUCTURE;
      } else if (this.enabled && !serverLevel.hasNeighborSignal(this.worldPosition)) {
         if (!this.queue.isEmpty()) {
            // Cuts up to 4 pieces per operation, or 1 with SPEED_5. The loop stops after any wood
            // piece, so leaves clear in batches but logs go one per operation, and it also stops
            // on any failed harvest.
            for (int i = 0; i < (this.core.upgrade() == MachineUpgrade.SPEED_5 ? 1 : 4) && !this.queue.isEmpty(); i++) {
               boolean wood = this.queue.getFirst().state().is(this.tracked.log);
               if (!this.harvest(serverLevel) || wood) break;
            }
         } else {
            BlockPos at = this.treePosition();
            if (!serverLevel.hasChunkAt(at)) {
               this.status = UNLOADED;
            } else {
               BlockState state = serverLevel.getBlockState(at);
               // A tracked species with something at the tree position is scanned; air, or no
               // tracked species, falls through to planting.
               if (this.tracked != null && !state.isAir()) {
                  TreeHarvest.Plan plan = TreeHarvest.scan(serverLevel, this.worldPosition, this.facing(), this.tracked);
                  // READY, and any scan result not listed, maps to HARVESTING.
                  this.status = switch (plan.status()) {
                     case GROWING -> GROWING;
                     case UNLOADED -> UNLOADED;
                     case UNSAFE -> UNSAFE;
                     default -> HARVESTING;
                  };
                  if (plan.status() == TreeHarvest.Status.READY) {
                     this.queue.addAll(plan.pieces());
                     this.setChanged();
                  } else if (plan.status() == TreeHarvest.Status.GROWING && this.hasFertilizer() && this.items.get(12).is(Items.BONE_MEAL)) {
                     int cost = this.core.plantCost();
                     if (this.energy().extract(cost, true) != cost) {
                        this.status = NO_ENERGY;
                     } else if (BoneMealItem.growCrop(this.items.get(12), serverLevel, at)) {
                        this.energy().extract(cost, false);
                        this.status = FERTILIZING;
                        this.renderTarget = at;
                        this.animationRemaining = 6;
                        serverLevel.levelEvent(1505, at, 15);
                        this.setChanged();
                     }
                  }
               } else {
                  // The tracked tree is gone; forget it and replant in the same tick.
                  if (this.tracked != null) {
                     this.tracked = null;
                     this.clearPending();
                  }

                  // An untracked block occupies the spot; the machine waits until adoptTree claims
                  // it or it is cleared.
                  if (!state.isAir()) {
                     this.status = UNCLAIMED;
                     return;
                  }

                  // A null species means slot 0 holds nothing that can be planted.
                  TreeSpecies species = TreeSpecies.seed(this.items.getFirst());
                  if (species == null) {
                     this.status = NO_SEEDS;
                  } else {
                     BlockState planted = species.sapling.defaultBlockState();
                     if (!planted.canSurvive(serverLevel, at)) {
                        this.status = UNSAFE;
                     } else {
                        int cost = this.core.plantCost();
                        if (this.energy().extract(cost, true) != cost) {
                           this.status = NO_ENERGY;
                        } else if (serverLevel.setBlock(at, planted, Block.UPDATE_ALL)) {
                           this.items.getFirst().shrink(1);
                           this.energy().extract(cost, false);
                           this.tracked = species;
                           this.renderTarget = at;
                           this.status = PLANTING;
                           this.animationRemaining = 6;
                           this.setChanged();
                        }
                     }
                  }
               }
            }
         }
      } else {
         this.status = DISABLED;
      }
   }

   /**
    * Leaves are tested with the species' leaf check rather than exact state, while logs must equal
    * the state recorded at scan time.
    */
   private boolean matches(TreeHarvest.Piece piece, BlockState current) {
      return piece.state().is(this.tracked.leaves) ? this.tracked.leaf(current) : current.equals(piece.state());
   }

   /**
    * Breaks the queue head if the cost can be paid and the drops stored. Returns true when the
    * piece was broken or skipped for no longer matching. Returns false on any stall, which leaves
    * the piece queued, except the out-of-workspace case, which drops the whole queue.
    */
   private boolean harvest(ServerLevel serverLevel) {
      TreeHarvest.Piece piece = this.queue.getFirst();
      if (!ForestryLayout.workspace(this.worldPosition, this.facing(), piece.pos())) {
         this.queue.clear();
         this.clearPending();
         this.status = UNSAFE;
         return false;
      }

      if (!serverLevel.hasChunkAt(piece.pos())) {
         this.status = UNLOADED;
         return false;
      }
      // A piece that changed since the scan is dropped for free and counts as progress.
      if (!this.matches(piece, serverLevel.getBlockState(piece.pos()))) {
         this.queue.removeFirst();
         this.clearPending();
         this.setChanged();
         return true;
      }

      boolean wood = piece.state().is(this.tracked.log);
      // Cost and drops are fixed on the first attempt and reused on retries, so a stalled piece
      // later breaks against the same drop list.
      if (this.pending == null) {
         int cost = wood ? this.core.woodCost() : this.core.leafCost();
         if (this.energy().extract(cost, true) != cost) {
            this.status = NO_ENERGY;
            return false;
         }

         this.pending = piece;
         this.pendingCost = cost;
         // Drops are computed with no block entity or tool; empty stacks are removed and copies
         // kept.
         this.drops = Block.getDrops(serverLevel.getBlockState(piece.pos()), serverLevel, piece.pos(), null).stream().filter(s -> !s.isEmpty()).map(ItemStack::copy).toList();
         this.setChanged();
      }

      if (this.energy().extract(this.pendingCost, true) != this.pendingCost) {
         this.status = NO_ENERGY;
         return false;
      }
      // Drops are fitted into a copy first, and nothing is broken unless every drop fits, so
      // OUTPUT_FULL never destroys items.
      NonNullList<ItemStack> next = this.plannedInventory();
      if (next == null) {
         this.status = OUTPUT_FULL;
         return false;
      }
      if (!serverLevel.setBlock(piece.pos(), Blocks.AIR.defaultBlockState(), 35)) {
         this.status = UNSAFE;
         return false;
      }
      // The copy covers slots 0 to 9 only, so the module and bone meal slots are never touched
      // here.
      for (int i = 0; i < 10; i++) this.items.set(i, next.get(i));

      // Energy is paid only after the block is gone and the items are stored.
      this.energy().extract(this.pendingCost, false);
      this.queue.removeFirst();
      this.clearPending();
      this.renderTarget = piece.pos();
      this.status = HARVESTING;
      this.animationRemaining = 8;
      this.setChanged();
      return true;
   }

   /**
    * Returns slots 0 to 9 with all pending drops added, or null if any drop cannot fit; the real
    * inventory is unchanged either way. Seed drops first top up slot 0 to the limit from
    * link.value(3, this). With a limit of 16 and 10 saplings there, a drop of 8 puts 6 into slot 0
    * and 2 into the outputs. Whatever remains merges into matching output stacks, then fills empty
    * ones.
    */
   private NonNullList<ItemStack> plannedInventory() {
      NonNullList<ItemStack> next = NonNullList.withSize(10, ItemStack.EMPTY);
      for (int i = 0; i < 10; i++) next.set(i, this.items.get(i).copy());

      for (ItemStack drop : this.drops) {
         ItemStack rest = drop.copy();
         if (TreeSpecies.seed(rest) != null && (next.getFirst().isEmpty() || ItemStack.isSameItemSameComponents(next.getFirst(), rest))) {
            int count = Math.min(rest.getCount(), Math.max(0, this.link.value(3, this) - next.getFirst().getCount()));
            if (count > 0) {
               if (next.getFirst().isEmpty()) next.set(0, rest.copyWithCount(count));
               else next.getFirst().grow(count);

               rest.shrink(count);
            }
         }

         for (int i = 1; i < 10 && !rest.isEmpty(); i++) {
            ItemStack present = next.get(i);
            if (!present.isEmpty() && ItemStack.isSameItemSameComponents(present, rest)) {
               // Merging stops at the stack's max size: an output holding 60 of a 64-size item
               // takes 4 of a 6-item drop, leaving 2 for an empty slot.
               int count = Math.min(rest.getCount(), present.getMaxStackSize() - present.getCount());
               present.grow(count);
               rest.shrink(count);
            }
         }

         for (int i = 1; i < 10 && !rest.isEmpty(); i++) {
            if (next.get(i).isEmpty()) {
               int count = Math.min(rest.getCount(), rest.getMaxStackSize());
               next.set(i, rest.copyWithCount(count));
               rest.shrink(count);
            }
         }

         if (!rest.isEmpty()) return null;
      }

      return next;
   }

   private void clearPending() {
      this.pending = null;
      this.drops = List.of();
      this.pendingCost = 0;
   }

   /**
    * The module may leave slot 10 only when the core accepts running with no upgrade.
    */
   public boolean canRemoveModule() {
      return this.core.canChange(MachineUpgrade.NONE);
   }

   public int getContainerSize() {
      return 13;
   }

   @Override
   public boolean isEmpty() {
      return this.items.stream().allMatch(ItemStack::isEmpty);
   }

   public ItemStack getItem(int slot) {
      return slot >= 0 && slot < 13 ? this.items.get(slot) : ItemStack.EMPTY;
   }

   public boolean canPlaceItem(int slot, ItemStack stack) {
      // Each input slot takes one kind of item: seeds in 0, the fertilizer module in 11, bone meal
      // in 12, and in 10 only an upgrade the core can switch to. Output slots 1 to 9 reject all
      // placement.
      return slot == 0 ? TreeSpecies.seed(stack) != null : slot == 11 ? stack.is(RenroVel.FERTILIZER_MODULE) : slot == 12 ? stack.is(Items.BONE_MEAL) : slot == 10 && MachineUpgrades.fromStack(stack) != MachineUpgrade.NONE && this.core.canChange(MachineUpgrades.fromStack(stack));
   }

   public void setItem(int slot, ItemStack stack) {
      // Invalid stacks for the seed, fertilizer and bone meal slots are silently ignored, while
      // emptying them is always allowed.
      if (slot < 0 || slot >= 13 || (slot == 0 || slot == 11 || slot == 12) && !stack.isEmpty() && !this.canPlaceItem(slot, stack)) return;

      // Slot 10 changes only when core.change accepts the new upgrade, or no upgrade for an empty
      // stack, keeping the stored module and the core in step.
      if (slot == 10 && ((!stack.isEmpty() && MachineUpgrades.fromStack(stack) == MachineUpgrade.NONE) || !this.core.change(MachineUpgrades.fromStack(stack)))) return;

      // Module slots hold a single item; the others are capped at the stack's max size.
      this.items.set(slot, stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(Math.min(stack.getCount(), slot == 10 || slot == 11 ? 1 : stack.getMaxStackSize())));
      this.setChanged();
   }

   public ItemStack removeItem(int slot, int amount) {
      if (slot < 0 || slot >= 13 || slot == 10 && !this.canRemoveModule()) return ItemStack.EMPTY;

      ItemStack out = ContainerHelper.removeItem(this.items, slot, amount);
      // After removal the core is set from whatever remains in slot 10, which is empty after a
      // full removal.
      if (slot == 10) this.core.change(MachineUpgrades.fromStack(this.items.get(slot)));

      if (!out.isEmpty()) this.setChanged();
      return out;
   }

   public ItemStack removeItemNoUpdate(int slot) {
      // Goes through removeItem so the module check and core update still apply.
      return this.removeItem(slot, 64);
   }

   /**
    * Slot 10 and its upgrade are kept whenever the core refuses to drop the upgrade.
    */
   public void clearContent() {
      for (int i = 0; i < 13; i++) {
         if (i == 10) continue;
         this.items.set(i, ItemStack.EMPTY);
      }

      if (this.canRemoveModule()) {
         this.items.set(10, ItemStack.EMPTY);
         this.core.change(MachineUpgrade.NONE);
      }

      this.setChanged();
   }

   public int[] getSlotsForFace(Direction face) {
      return face == Direction.DOWN ? OUTPUTS.clone() : INPUTS.clone();
   }

   public boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction face) {
      // Automation may insert only seeds and bone meal, and never from below.
      return face != Direction.DOWN && (slot == 0 || slot == 12) && this.canPlaceItem(slot, stack);
   }

   public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction face) {
      // Combined with getSlotsForFace, automation can take outputs only from below, since other
      // faces expose only slots 0 and 12.
      return slot >= 1 && slot <= 9;
   }

   @Override
   public boolean stillValid(Player player) {
      // 256 is 16 blocks squared, measured to the block centre.
      return !this.removing && !this.isRemoved() && this.level != null && this.level.getBlockEntity(this.worldPosition) == this && player.distanceToSqr(this.worldPosition.getX() + 0.5, this.worldPosition.getY() + 0.5, this.worldPosition.getZ() + 0.5) <= 256;
   }

   @Override
   public Component getDisplayName() {
      return net.minecraft.network.chat.Component.translatable("block.renrovel.quantum_forestry");
   }

   public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
      return new ForestryMenu(id, inv, this);
   }

   /**
    * Read-only view for the menu: set does nothing, and 18 indexes are exposed.
    */
   public ContainerData menuData() {
      return new ContainerData() {
         public int get(int index) {
            // Long energy values are split into low and high 16-bit halves.
            return switch (index) {
               // With 70000 energy stored, index 0 gives 70000 & 65535 = 4464 and index 1 gives 1.
               case 0 -> (int)ForestryBlockEntity.this.energy().stored() & 65535;
               case 1 -> (int)(ForestryBlockEntity.this.energy().stored() >>> 16);
               case 2 -> ForestryBlockEntity.this.status;
               case 3 -> ForestryBlockEntity.this.assembly;
               case 4 -> ForestryBlockEntity.this.validStructure() ? 1 : 0;
               case 5 -> ForestryBlockEntity.this.enabled ? 1 : 0;
               case 6 -> ForestryBlockEntity.this.queue.size();
               case 7 -> ForestryBlockEntity.this.core.upgrade().id();
               case 8 -> (int)ForestryBlockEntity.this.energy().capacity() & 65535;
               case 9 -> (int)(ForestryBlockEntity.this.energy().capacity() >>> 16);
               // 0 means no tracked species; otherwise the value is the ordinal plus one.
               case 10 -> ForestryBlockEntity.this.tracked == null ? 0 : ForestryBlockEntity.this.tracked.ordinal() + 1;
               case 11 -> ForestryBlockEntity.this.core.woodCost();
               case 12 -> ForestryBlockEntity.this.core.leafCost();
               case 13 -> ForestryBlockEntity.this.core.plantCost();
               case 14 -> ForestryBlockEntity.this.core.interval();
               case 15 -> ForestryBlockEntity.this.inspection.status().ordinal();
               case 16 -> ForestryBlockEntity.this.hasFertilizer() ? 1 : 0;
               case 17 -> ForestryBlockEntity.this.items.get(12).getCount();
               default -> 0;
            };
         }

         public void set(int index, int value) {
         }

         public int getCount() {
            return 18;
         }
      };
   }

   /**
    * Extends the synced clock by the game ticks since the last update, capped at 10 to match the
    * 10-tick sync while active, plus the partial tick; nothing is added while the block is
    * inactive.
    */
   public double clientClock(float partial) {
      return this.clock
         + (this.level != null && this.getBlockState().getValue(AssemblerBlock.ACTIVE) ? Math.clamp(this.level.getGameTime() - this.clientAt, 0, 10) + partial : 0.0F);
   }

   /**
    * Works the same way for assembly, capped at 4 to match the 4-tick sync while charging.
    */
   public double clientAssembly(float partial) {
      return this.assembly + (this.charging && this.level != null ? Math.clamp(this.level.getGameTime() - this.clientAt, 0, 4) + partial : 0.0F);
   }

   public BlockPos renderTarget() {
      return this.renderTarget;
   }

   /**
    * Clients read the value sent in the update tag. The server computes it as the upgrade id plus
    * 8 when a fertilizer module is fitted, so id 3 with fertilizer gives 11.
    */
   public int renderModule() {
      return this.level != null && this.level.isClientSide() ? this.clientModule : this.core.upgrade().id() + (this.hasFertilizer() ? 8 : 0);
   }

   /**
    * The block update makes clients receive getUpdatePacket, whose data comes from getUpdateTag.
    */
   private void sync() {
      if (this.live()) {
         this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), Block.UPDATE_CLIENTS);
      }
   }

   @Override
   protected void saveAdditional(ValueOutput output) {
      super.saveAdditional(output);
      ContainerHelper.saveAllItems(output, this.items);
      this.link.save(output);
      output.putLong("energy", this.energy().stored());
      output.putInt("clock", this.core.clock());
      output.putInt("cycle", this.core.cycle());
      output.putInt("assembly", this.assembly);
      output.putBoolean("commissioning", this.commissioning);
      output.putBoolean("enabled", this.enabled);
      output.putInt("tracked", this.tracked == null ? -1 : this.tracked.ordinal());
      output.putLong("animation", this.clock);
      ValueOutput.ValueOutputList list = output.childrenList("tree_plan");

      for (TreeHarvest.Piece piece : this.queue) {
         ValueOutput child = list.addChild();
         child.store("pos", BlockPos.CODEC, piece.pos());
         child.store("state", BlockState.CODEC, piece.state());
      }

      if (this.pending != null) {
         ValueOutput pendingOutput = output.child("pending");
         pendingOutput.store("pos", BlockPos.CODEC, this.pending.pos());
         pendingOutput.store("state", BlockState.CODEC, this.pending.state());
         pendingOutput.store("drops", ItemStack.CODEC.listOf(), this.drops);
         pendingOutput.putInt("cost", this.pendingCost);
      }
   }

   @Override
   protected void loadAdditional(ValueInput input) {
      super.loadAdditional(input);
      this.assembly = Math.clamp(input.getIntOr("assembly", 0), 0, ForestryLayout.ASSEMBLY_TICKS);
      this.clock = Math.max(0L, input.getLongOr("animation", 0L));
      this.clientAt = this.level == null ? 0L : this.level.getGameTime();
      // Update tags set only render fields and leave items, energy and the queue alone.
      if (input.getBooleanOr("render_only", false)) {
         this.valid = input.getBooleanOr("valid", false);
         this.dirty = false;
         this.charging = input.getBooleanOr("charging", false);
         this.renderTarget = input.getLong("target").map(BlockPos::of).orElse(null);
         this.clientModule = input.getIntOr("module", 0);
      } else {
         this.items.clear();
         ContainerHelper.loadAllItems(input, this.items);
         this.core.restore(input.getLongOr("energy", 0L), MachineUpgrades.fromStack(this.items.get(10)), input.getIntOr("clock", 0), input.getIntOr("cycle", 20));
         this.link.load(input);
         this.commissioning = input.getBooleanOr("commissioning", false);
         this.enabled = input.getBooleanOr("enabled", true);
         int species = input.getIntOr("tracked", -1);
         // A species index outside the accepted range loads as nothing tracked.
         this.tracked = species >= 0 && species < 2 ? TreeSpecies.values()[species] : null;
         this.queue.clear();
         this.clearPending();
         if (this.tracked != null) {
            for (ValueInput child : input.childrenListOrEmpty("tree_plan")) {
               Optional<BlockPos> pos = child.read("pos", BlockPos.CODEC);
               Optional<BlockState> state = child.read("state", BlockState.CODEC);
               // Saved queue entries are kept only if they lie inside the workspace and match the
               // tracked species' log or leaves, up to 256 of them.
               if (this.queue.size() < 256 && pos.isPresent() && state.isPresent() && ForestryLayout.workspace(this.worldPosition, this.facing(), pos.get()) && (state.get().is(this.tracked.log) || this.tracked.leaf(state.get()))) {
                  this.queue.add(new TreeHarvest.Piece(pos.get(), state.get()));
               }
            }
         }

         if (!this.queue.isEmpty()) {
            ValueInput pendingInput = input.childOrEmpty("pending");
            Optional<BlockPos> pos = pendingInput.read("pos", BlockPos.CODEC);
            Optional<BlockState> state = pendingInput.read("state", BlockState.CODEC);
            Optional<List<ItemStack>> saved = pendingInput.read("drops", ItemStack.CODEC.listOf());
            int cost = pendingInput.getIntOr("cost", 0);
            // The pending piece is restored only if it is still the queue head with the same state
            // and its cost is one of four fixed values. Otherwise harvest computes it again on the
            // next attempt.
            if (pos.isPresent() && state.isPresent() && saved.isPresent() && this.queue.getFirst().pos().equals(pos.get()) && this.queue.getFirst().state().equals(state.get()) && (cost == 24 || cost == 32 || cost == 384 || cost == 512)) {
               this.pending = this.queue.getFirst();
               // At most 16 saved drops are kept.
               this.drops = saved.get().stream().limit(16L).map(ItemStack::copy).toList();
               this.pendingCost = cost;
            }
         }

         // Runtime state is reset so the next tick re-inspects the structure and tick counters
         // start fresh.
         this.dirty = true;
         this.removing = false;
         this.charging = false;
         this.valid = false;
         this.lastReceive = Long.MIN_VALUE;
         this.checked = Long.MIN_VALUE;
         this.lastTick = Long.MIN_VALUE;
         this.received = 0L;
      }
   }

   /**
    * Carries only what rendering needs and never the inventory; the render_only flag sends
    * loadAdditional down its light branch.
    */
   public CompoundTag getUpdateTag(HolderLookup.Provider lookup) {
      CompoundTag tag = new CompoundTag();
      tag.putBoolean("render_only", true);
      tag.putInt("assembly", this.assembly);
      tag.putLong("animation", this.clock);
      tag.putBoolean("valid", this.validStructure());
      tag.putBoolean("charging", this.charging);
      tag.putInt("module", this.core.upgrade().id() + (this.hasFertilizer() ? 8 : 0));
      if (this.renderTarget != null) tag.putLong("target", this.renderTarget.asLong());

      return tag;
   }

   public ClientboundBlockEntityDataPacket getUpdatePacket() {
      return ClientboundBlockEntityDataPacket.create(this);
   }

   public void preRemoveSideEffects(BlockPos pos, BlockState old) {
      // Runs once, and not at all when another block entity already occupies the position.
      if (this.removing || this.level != null && this.level.getBlockEntity(pos) != null && this.level.getBlockEntity(pos) != this) return;

      this.removing = true;
      if (this.level instanceof ServerLevel) {
         // Open menus on this machine are closed before its items are dropped.
         for (Player player : this.level.players()) {
            if (player instanceof ServerPlayer sp
               && (sp.containerMenu instanceof ForestryMenu m && m.references(this) || sp.containerMenu instanceof MachineLinkSettingsMenu settings && settings.references(this))) {
               sp.closeContainer();
            }
         }

         ForestryStructure.unbind(this);

         // Every slot is dropped, including the upgrade module, even when canRemoveModule would
         // refuse it.
         for (int slot = 0; slot < 13; slot++) {
            ItemStack stack = this.items.set(slot, ItemStack.EMPTY);
            if (!stack.isEmpty()) Containers.dropItemStack(this.level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
         }
      }

      // The queue and pending piece are cleared on both client and server.
      this.queue.clear();
      this.clearPending();
      super.preRemoveSideEffects(pos, old);
   }
}
