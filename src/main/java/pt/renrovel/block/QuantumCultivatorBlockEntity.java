/*
 * Runs a tiered crop farm: on the server tick it calls core.advance() and, when that returns true,
 * scans a grid of farmland plots in front of the block, then harvests one mature crop, plants one
 * seed or bone-meals one growing crop, paying from the core's energy buffer. A harvest is
 * two-phase: scan records a pending position, state, drops and cost, and harvest clears the block
 * only once all the drops fit the output slots, so a blocked harvest is retried on a later cycle.
 * One 18-slot list holds seed inputs 0-3, outputs 4-12, upgrade slots 13-15 mirrored into the
 * core, and fertilizer slots 16-17. Clients receive only a render tag; the menu reads live values
 * through menuData.
 */
package pt.renrovel.block;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.BoneMealItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import pt.renrovel.RenroVel;
import pt.renrovel.energy.CultivatorCore;
import pt.renrovel.energy.EnergyBuffer;
import pt.renrovel.energy.EnergyTransfer;
import pt.renrovel.machine.BulkWorkBudget;
import pt.renrovel.machine.MachineTier;
import pt.renrovel.machine.MachineUpgrade;
import pt.renrovel.machine.MachineUpgrades;
import pt.renrovel.machine.UpgradeStats;
import pt.renrovel.menu.QuantumCultivatorMenu;
import pt.renrovel.network.CultivatorLink;
import pt.renrovel.network.RenroVelReceiver;

/** Server-authoritative tiered energy planter and harvester. */
public final class QuantumCultivatorBlockEntity extends BlockEntity implements WorldlyContainer, MenuProvider, RenroVelReceiver {
 /**
  * CONTAINER_SIZE counts only the seed and output slots (0-12); the upgrade slots follow at 13-15,
  * so upgrade code subtracts CONTAINER_SIZE to get the core's upgrade index. HARVEST_COST is the
  * default pending cost and the base used to validate saved costs on load; ACTION_INTERVAL is the
  * default cycle interval on load and caps client animation interpolation.
  */
 public static final long CAPACITY = 16_000; public static final long MAX_INPUT = 256; public static final long PLANT_COST = 64; public static final long HARVEST_COST = 256; public static final int ACTION_INTERVAL = 20; public static final int INPUT_COUNT = 4; public static final int OUTPUT_START = 4; public static final int CONTAINER_SIZE = 13; public static final int FERTILIZER_SLOT = 16; public static final int FERTILIZER_INPUT = 17;
 /**
  * loadAdditional clamps a saved status to the range IDLE..NO_FERTILIZER, so a code added outside
  * that range would be lost on reload.
  */
 public static final int IDLE = 0, PLANTING = 1, HARVESTING = 2, NO_SEEDS = 3, NO_ENERGY = 4, OUTPUT_FULL = 5, NO_SOIL = 6, GROWING = 7, FERTILIZING = 8, NO_FERTILIZER = 9;
 /**
  * The fertilizer module slot and the upgrade slots are in neither array, so no face exposes them
  * to automation.
  */
 private static final int[] INPUTS = {0,1,2,3,FERTILIZER_INPUT}, OUTPUTS = {4,5,6,7,8,9,10,11,12};
 /**
  * SEEDS and CROPS are parallel arrays: seed slot i accepts only SEEDS[i] and plants CROPS[i], and
  * cropIndex of a harvested crop picks the slot that gets a seed back, so their orders must match.
  */
 private static final Item[] SEEDS = {Items.WHEAT_SEEDS, Items.CARROT, Items.POTATO, Items.BEETROOT_SEEDS};
 private static final CropBlock[] CROPS = {(CropBlock) Blocks.WHEAT, (CropBlock) Blocks.CARROTS, (CropBlock) Blocks.POTATOES, (CropBlock) Blocks.BEETROOTS};
 /**
  * items has 18 entries: 13 container slots, 3 upgrade slots and 2 fertilizer slots. The last-seen
  * trackers start at -1 so the first server setChanged always emits a comparator update and a
  * render sync. The client* fields are filled only from a render_only tag.
  */
 private final NonNullList<ItemStack> items = NonNullList.withSize(18, ItemStack.EMPTY); private final CultivatorCore core; private final CultivatorLink link = new CultivatorLink(); private boolean dismantling; private long animationTicks, clientAnimationTick; private int animationRemaining, lastComparatorSignal = -1, pendingCost = (int) HARVEST_COST; private boolean clientFertilizer; private int clientBoneMeal, lastBoneMeal = -1, lastFertilizer = -1;
 /**
  * cursor is the plot index after the last acted-on plot; scan visits plots starting there, so
  * work rotates round the grid. A lastReceiveTick of Long.MIN_VALUE means no transfer has been
  * counted in any tick yet.
  */
 private int cursor, status, validPlots, maturePlots; private BlockPos pendingPos; private BlockState pendingState; private List<ItemStack> pendingDrops = List.of(); private long lastReceiveTick = Long.MIN_VALUE, receivedThisTick;
 /**
  * Each value is masked to 16 bits, so long energy values are split: stored 70000 (0x11170) reads
  * 4464 at index 0 and 1 at index 4, and capacity is split the same way across 5 and 6. Index 9
  * shows the locked pendingCost while a harvest is pending, otherwise the core's current harvest
  * cost. Indexes past 17 come from the link.
  */
 private final ContainerData menuData = new ContainerData() { @Override public int get(int index) { return switch (index) { case 0 -> (int) energy().stored() & 0xFFFF; case 1 -> status; case 2 -> validPlots; case 3 -> maturePlots; case 4 -> (int) (energy().stored()>>>16) & 0xFFFF; case 5 -> (int) energy().capacity()&0xFFFF; case 6 -> (int) (energy().capacity()>>>16)&0xFFFF; case 7 -> core.width(); case 8 -> core.plantCost(); case 9 -> pendingPos==null?core.harvestCost():pendingCost; case 10 -> core.interval(); case 11 -> core.cycleInterval(); case 12,13,14 -> core.upgrade(index-12).id(); case 15 -> core.clock(); case 16 -> hasFertilizer() ? 1 : 0; case 17 -> core.fertilizeCost(); default -> link.value(index); }; }
 // Writes are ignored, so the menu cannot change entity state through this data; the count of 30
 // covers indexes 0-17 plus the link's values.
 @Override public void set(int index, int value) {} @Override public int getCount() { return 30; } };

 /**
  * A TIER property of 2 or 3 selects industrial or quantum; any other value falls back to BASIC.
  * The core is built once here and later changed only through promote.
  */
 public QuantumCultivatorBlockEntity(BlockPos pos, BlockState state) { super(RenroVel.QUANTUM_CULTIVATOR_ENTITY,pos,state); var tier=switch(state.getValue(QuantumCultivatorBlock.TIER)){case 2->MachineTier.INDUSTRIAL;case 3->MachineTier.QUANTUM;default->MachineTier.BASIC;}; core=new CultivatorCore(tier); }
 /**
  * The energy buffer is owned by the core, so the menu, comparator and receiveFrom all read the
  * core's buffer.
  */
 @Override public EnergyBuffer energy() { return core.energy(); } public CultivatorCore core() { return core; } public CultivatorLink link() { return link; } public ContainerData menuData() { return menuData; }
 public int status() { return status; } public int validPlots() { return validPlots; } public int maturePlots() { return maturePlots; }
 /**
  * Slot and item must agree, e.g. a carrot is accepted only in slot 1; any slot outside 0-3
  * returns false, which canPlaceItem relies on.
  */
 public static boolean acceptsSeed(int slot, ItemStack stack) { return slot >= 0 && slot < INPUT_COUNT && stack.is(SEEDS[slot]); }
 /**
  * Rows run forward along FACING starting one block out; columns run clockwise and are centred by
  * subtracting width/2. With width 3, index 4 lies 2 blocks forward at offset 4%3-1 = 0, and index
  * 0 lies 1 block forward at offset -1. With an even width such as 4 the offsets are -2..1.
  */
 public BlockPos plotPosition(int index) { if(index<0||index>=core.plots()) throw new IllegalArgumentException("plot index outside tier area"); int width=core.width(); var facing=getBlockState().getValue(QuantumCultivatorBlock.FACING); return worldPosition.relative(facing,1+index/width).relative(facing.getClockWise(),index%width-width/2); }
 /**
  * Returns 0 on the client, while dismantling, or when this is no longer the block entity at its
  * position. Input is capped per game tick across all callers: with an input limit of 256, a first
  * source moving 200 leaves at most 56 for any later source in that tick, and the first transfer
  * on a new tick resets the count. Without a level, only the per-call cap applies. A negative
  * budget throws.
  */
 @Override public long receiveFrom(EnergyBuffer source,long budget) { if(budget<0) throw new IllegalArgumentException("budget must be non-negative"); if(level!=null&&level.isClientSide()) return 0; if(dismantling||isRemoved()||(level!=null&&level.getBlockEntity(worldPosition)!=this)) return 0; long remaining=level!=null&&lastReceiveTick==level.getGameTime()?core.inputLimit()-receivedThisTick:core.inputLimit(); long moved=EnergyTransfer.move(source,energy(),Math.min(budget,remaining)); if(moved>0){ if(level!=null){ long tick=level.getGameTime(); if(lastReceiveTick!=tick){lastReceiveTick=tick;receivedThisTick=0;} receivedThisTick+=moved; } setChanged(); } return moved; }

 /**
  * After the link ticks, a speed upgrade at level 5 claims a work allowance from BulkWorkBudget,
  * otherwise one operation runs. Each extra operation first refills through the link, and the loop
  * stops as soon as the status is not an action, so a blocked cultivator spends no more of its
  * allowance. An action shows the animation for up to 6 ticks. The block state is written only
  * when ACTIVE or a module id changes, and the render tag is resent then or every 20 game ticks
  * while active.
  */
 public static void serverTick(Level level, BlockPos pos, BlockState state, QuantumCultivatorBlockEntity entity) { if (!(level instanceof ServerLevel serverLevel)) return; if(entity.dismantling||entity.isRemoved()||level.getBlockEntity(pos)!=entity) return; entity.link.tick(serverLevel,entity); if(entity.animationRemaining>0) entity.animationRemaining--; int allowance = entity.core.level(MachineUpgrade.SPEED) == 5 ? BulkWorkBudget.claim(level, pos) : 1; for (int operation = 0; operation < allowance; operation++) { if (operation > 0) entity.link.refillBatch(serverLevel, entity); if (entity.core.advance()) { entity.scan(serverLevel); entity.animationRemaining = entity.status == PLANTING || entity.status == HARVESTING || entity.status == FERTILIZING ? Math.min(6, entity.core.interval()) : 0; } if (!(entity.status == PLANTING || entity.status == HARVESTING || entity.status == FERTILIZING)) break; } boolean active=entity.animationRemaining>0; if(active) entity.animationTicks+=entity.animationStep(); BlockState current=entity.getBlockState(); var updated=current.setValue(QuantumCultivatorBlock.ACTIVE,active).setValue(QuantumCultivatorBlock.MODULE,entity.core.upgrade(0).id()).setValue(QuantumCultivatorBlock.EXTRA_MODULE,entity.core.upgrade(1).id()).setValue(QuantumCultivatorBlock.THIRD_MODULE,entity.core.upgrade(2).id()); if(!current.equals(updated)) level.setBlock(pos,updated,Block.UPDATE_CLIENTS); if(!current.equals(updated)||active&&level.getGameTime()%20==0) entity.syncRender(); entity.setChanged(); }

 /**
  * Both the crop block and the soil below must be in loaded chunks, or scan skips the plot.
  */
 private boolean loadedPlot(Level level,BlockPos pos) { return level.hasChunkAt(pos)&&level.hasChunkAt(pos.below()); }
 /**
  * The returned index selects both the CROPS entry and the seed slot; a non-crop block gives -1.
  */
 private static int cropIndex(BlockState state) { for(int index=0;index<CROPS.length;index++) if(state.is(CROPS[index])) return index; return -1; }
 /**
  * Maps a world position back to its plot index by linear search; -1 means it now lies outside the
  * tier's area, e.g. after a promotion or rotation.
  */
 private int indexOfPlot(BlockPos pos) { for(int index=0;index<core.plots();index++) if(plotPosition(index).equals(pos)) return index; return -1; }
 /**
  * Plots are gathered in cursor order (3x3 grid, cursor 5: 5,6,7,8,0..4). Priority is a
  * still-valid pending harvest, then the first mature crop, then planting, then bone meal. An
  * unloaded pending plot keeps the pending state and reports NO_SOIL. Drops are computed once when
  * a harvest is recorded, so retries reuse them. NO_SEEDS is reported only when fertilizing is
  * also impossible. If no seed can survive in any empty plot, fertilizing is tried next. A mature
  * crop short of energy gives NO_ENERGY without trying to plant.
  */
 private void scan(ServerLevel level) { validPlots=0; maturePlots=0; int growing=0; var empty=new ArrayList<Integer>(); var mature=new ArrayList<Integer>(); var growingPlots=new ArrayList<Integer>(); for(int offset=0;offset<core.plots();offset++){int index=(cursor+offset)%core.plots(); var pos=plotPosition(index); if(!loadedPlot(level,pos)||!level.getBlockState(pos.below()).is(Blocks.FARMLAND)) continue; validPlots++; var state=level.getBlockState(pos); int type=cropIndex(state); if(type>=0) { if(CROPS[type].isMaxAge(state)){mature.add(index);maturePlots++;} else {growing++; growingPlots.add(index);} } else if(state.isAir()) empty.add(index);} if(pendingPos!=null){ if(indexOfPlot(pendingPos)<0) clearPending(); else if(!loadedPlot(level,pendingPos)){status=NO_SOIL;return;} else if(!level.getBlockState(pendingPos).equals(pendingState)||!level.getBlockState(pendingPos.below()).is(Blocks.FARMLAND)) clearPending(); } if(pendingPos!=null){harvest(level,indexOfPlot(pendingPos));return;} if(!mature.isEmpty()){ if(energy().stored()<core.harvestCost()){status=NO_ENERGY;return;} int index=mature.getFirst(); pendingPos=plotPosition(index).immutable(); pendingState=level.getBlockState(pendingPos); pendingCost=core.harvestCost(); pendingDrops=Block.getDrops(pendingState,level,pendingPos,null).stream().filter(stack->!stack.isEmpty()).map(ItemStack::copy).toList(); setChanged(); harvest(level,index); return;} if(validPlots==0){status=NO_SOIL;return;} if(!empty.isEmpty()){ boolean hasSeeds=false; for(int input=0;input<INPUT_COUNT;input++) hasSeeds|=acceptsSeed(input,items.get(input)); if(!hasSeeds&&(!hasFertilizer()||growing<=0)){status=NO_SEEDS;return;} if(hasSeeds&&energy().stored()<core.plantCost()){status=NO_ENERGY;return;} for(int index:empty){var pos=plotPosition(index); for(int input=0;input<INPUT_COUNT;input++){ if(!acceptsSeed(input,items.get(input))) continue; var planted=CROPS[input].getStateForAge(0); if(planted.canSurvive(level,pos)&&level.setBlock(pos,planted,Block.UPDATE_CLIENTS|Block.UPDATE_NEIGHBORS)){items.get(input).shrink(1); energy().extract(core.plantCost(),false); cursor=(index+1)%core.plots(); status=PLANTING; return;}}} } if(growing>0&&hasFertilizer()){ var meal=items.get(FERTILIZER_INPUT); if(!meal.is(Items.BONE_MEAL)){status=NO_FERTILIZER;return;} if(energy().stored()<core.fertilizeCost()){status=NO_ENERGY;return;} for(int index:growingPlots){var pos=plotPosition(index); if(BoneMealItem.growCrop(meal,level,pos)){energy().extract(core.fertilizeCost(),false); cursor=(index+1)%core.plots(); status=FERTILIZING; level.levelEvent(1505,pos,15); return;}} } status=growing>0?GROWING:IDLE; }
 /**
  * The check uses the locked pendingCost, not the current cost. Nothing changes unless the planned
  * inventory fits and the crop is replaced by air with drops suppressed, since the drops are
  * already planned. On NO_ENERGY, OUTPUT_FULL or a failed setBlock the pending harvest stays, and
  * the next scan resumes it.
  */
 private void harvest(ServerLevel level,int index){ if(energy().stored()<pendingCost){status=NO_ENERGY;return;} var planned=harvestInventory(); if(planned==null){status=OUTPUT_FULL;return;} if(!level.setBlock(pendingPos,Blocks.AIR.defaultBlockState(),Block.UPDATE_ALL|Block.UPDATE_SUPPRESS_DROPS)){status=IDLE;return;} for(int slot=0;slot<CONTAINER_SIZE;slot++) items.set(slot,planned.get(slot)); energy().extract(pendingCost,false); clearPending(); maturePlots=Math.max(0,maturePlots-1); cursor=(index+1)%core.plots(); status=HARVESTING; }
 /**
  * Works on copies of slots 0-12 and returns null unless every drop fits, so a partial fit changes
  * nothing. At most one matching seed per harvest goes back to the crop's own seed slot; the rest
  * merge into existing output stacks before filling empty ones. Wheat dropping 1 wheat and 2 seeds
  * puts 1 seed in slot 0 and the other seed and the wheat in outputs.
  */
 private NonNullList<ItemStack> harvestInventory(){var planned=NonNullList.withSize(CONTAINER_SIZE,ItemStack.EMPTY); for(int slot=0;slot<CONTAINER_SIZE;slot++) planned.set(slot,items.get(slot).copy()); int input=cropIndex(pendingState); boolean reserved=false; for(var drop:pendingDrops){var remaining=drop.copy(); if(!reserved&&acceptsSeed(input,remaining)){var seed=planned.get(input); if(seed.isEmpty()){planned.set(input,remaining.copyWithCount(1));remaining.shrink(1);reserved=true;} else if(ItemStack.isSameItemSameComponents(seed,remaining)&&seed.getCount()<getMaxStackSize(seed)){seed.grow(1);remaining.shrink(1);reserved=true;}} for(int slot=OUTPUT_START;slot<CONTAINER_SIZE&&!remaining.isEmpty();slot++){var present=planned.get(slot); if(!present.isEmpty()&&ItemStack.isSameItemSameComponents(present,remaining)){int count=Math.min(remaining.getCount(),Math.max(0,getMaxStackSize(present)-present.getCount())); present.grow(count); remaining.shrink(count);}} for(int slot=OUTPUT_START;slot<CONTAINER_SIZE&&!remaining.isEmpty();slot++) if(planned.get(slot).isEmpty()){int count=Math.min(remaining.getCount(),getMaxStackSize(remaining)); planned.set(slot,remaining.copyWithCount(count)); remaining.shrink(count);} if(!remaining.isEmpty()) return null;} return planned; }
 /**
  * Resetting the cost to HARVEST_COST keeps menu index 9 and the next save consistent once no
  * harvest is pending.
  */
 private void clearPending() { pendingPos=null; pendingState=null; pendingDrops=List.of(); pendingCost=(int)HARVEST_COST; setChanged(); }

 /**
  * The size is the full 18-slot list, including upgrade and fertilizer slots.
  */
 @Override public int getContainerSize() { return items.size(); } @Override public boolean isEmpty() { return items.stream().allMatch(ItemStack::isEmpty); }
 /**
  * Out-of-range slots return EMPTY instead of throwing.
  */
 @Override public ItemStack getItem(int slot) { return slot>=0&&slot<getContainerSize()?items.get(slot):ItemStack.EMPTY; }
 /**
  * An upgrade slot is removable only if the core allows that slot to become empty. After removal
  * the core is updated from whatever stack remains in the slot.
  */
 @Override public ItemStack removeItem(int slot,int count) { if(slot<0||slot>=getContainerSize()||(isUpgradeSlot(slot)&&!canRemoveUpgrade(slot))) return ItemStack.EMPTY; var removed=ContainerHelper.removeItem(items,slot,count); if(!removed.isEmpty()){if(isUpgradeSlot(slot))core.changeUpgrade(slot-CONTAINER_SIZE,MachineUpgrades.fromStack(items.get(slot))); setChanged();} return removed; }
 /**
  * The whole stack is taken, so the core's upgrade is set to NONE directly.
  */
 @Override public ItemStack removeItemNoUpdate(int slot) { if(slot<0||slot>=getContainerSize()||(isUpgradeSlot(slot)&&!canRemoveUpgrade(slot))) return ItemStack.EMPTY; var removed=ContainerHelper.takeItem(items,slot); if(!removed.isEmpty()){if(isUpgradeSlot(slot))core.changeUpgrade(slot-CONTAINER_SIZE,MachineUpgrade.NONE); setChanged();} return removed; }
 /**
  * Invalid stacks are dropped silently. An upgrade is stored only if the core accepts the change,
  * including setting NONE for an empty stack. Upgrade and module stacks are cut to 1 and other
  * stacks to the max stack size, which changes the caller's stack. Slots 0-12 have no item filter
  * here; canPlaceItem holds the seed rule.
  */
 @Override public void setItem(int slot,ItemStack stack) { if(slot<0||slot>=getContainerSize())return; if(isUpgradeSlot(slot)){ if(!stack.isEmpty()&&!canInstallUpgrade(slot,stack)||!core.changeUpgrade(slot-CONTAINER_SIZE,MachineUpgrades.fromStack(stack)))return; if(!stack.isEmpty()) stack.setCount(1);} else if(slot==FERTILIZER_SLOT){if(!stack.isEmpty()&&!stack.is(RenroVel.FERTILIZER_MODULE))return; if(!stack.isEmpty())stack.setCount(1);} else if(slot==FERTILIZER_INPUT){if(!stack.isEmpty()&&!stack.is(Items.BONE_MEAL))return; stack.setCount(Math.min(stack.getCount(),getMaxStackSize(stack)));} else stack.setCount(Math.min(stack.getCount(),getMaxStackSize(stack))); items.set(slot,stack); setChanged(); }
 @Override public boolean canPlaceItem(int slot,ItemStack stack) { return acceptsSeed(slot,stack) || isUpgradeSlot(slot) && canInstallUpgrade(slot,stack) || slot==FERTILIZER_SLOT && stack.is(RenroVel.FERTILIZER_MODULE) || slot==FERTILIZER_INPUT && stack.is(Items.BONE_MEAL); }
 /**
  * Only the bottom face extracts, and only outputs 4-12; other faces insert seeds into their
  * matching slot and bone meal into slot 17. clearContent goes through removeItemNoUpdate, so
  * upgrades the core refuses to drop stay in place.
  */
 @Override public int[] getSlotsForFace(Direction side) { return side==Direction.DOWN?OUTPUTS:INPUTS; } @Override public boolean canPlaceItemThroughFace(int slot,ItemStack stack,Direction side) { return side!=Direction.DOWN&&(acceptsSeed(slot,stack)||slot==FERTILIZER_INPUT&&stack.is(Items.BONE_MEAL)); } @Override public boolean canTakeItemThroughFace(int slot,ItemStack stack,Direction side) { return side==Direction.DOWN&&slot>=OUTPUT_START&&slot<CONTAINER_SIZE; } @Override public void clearContent() { for(int slot=0;slot<getContainerSize();slot++) removeItemNoUpdate(slot); setChanged(); }
 /**
  * Also fails once the block at this position is no longer a cultivator.
  */
 @Override public boolean stillValid(Player player) { return level!=null&&!isRemoved()&&getBlockState().is(RenroVel.QUANTUM_CULTIVATOR)&&Container.stillValidBlockEntity(this,player); }
 /**
  * The translation key is picked from the core's tier.
  */
 @Override public Component getDisplayName() { return Component.translatable("block.renrovel."+switch(core.tier()){case BASIC->"quantum_cultivator";case INDUSTRIAL->"industrial_cultivator";case QUANTUM->"advanced_cultivator";}); }
 /**
  * The menu shares this entity's live menuData rather than a copy.
  */
 @Override public AbstractContainerMenu createMenu(int id,Inventory inventory,Player player) { return new QuantumCultivatorMenu(id,inventory,this,menuData); }

 /**
  * Upgrades are saved only as items, and the core is rebuilt from them on load. The pending
  * harvest is written under its own child only while one exists; load restores it only when pos,
  * state and drops are all present.
  */
 @Override protected void saveAdditional(ValueOutput output) { super.saveAdditional(output); output.putLong("energy",energy().stored()); output.putInt("action_clock",core.clock()); output.putInt("cycle_interval",core.cycleInterval()); output.putLong("animation_ticks",animationTicks); output.putInt("animation_remaining",animationRemaining); output.putInt("cursor",cursor); output.putInt("status",status); output.putInt("valid_plots",validPlots); output.putInt("mature_plots",maturePlots); ContainerHelper.saveAllItems(output,items); link.save(output); if(pendingPos!=null){ValueOutput pending=output.child("pending_harvest");pending.putInt("cost",pendingCost);pending.store("pos",BlockPos.CODEC,pendingPos);pending.store("state",BlockState.CODEC,pendingState);pending.store("drops",ItemStack.CODEC.listOf(),pendingDrops);} }
 /**
  * A render_only tag carries only client visuals and returns early, so it never overwrites
  * inventory or energy. Every saved value is clamped to the current tier. In the upgrade slots,
  * entries beyond the tier's slot count, entries with no upgrade, and entries matching an earlier
  * slot are cleared, and each remaining count is cut to 1. The core is restored only after this
  * cleanup so it matches the slots. A pending harvest is restored only if pos, state and drops are
  * all present and the state is a mature crop. A saved cost that some efficiency level gives is
  * kept; any other cost becomes HARVEST_COST.
  */
 @Override protected void loadAdditional(ValueInput input) { if(input.getBooleanOr("render_only",false)){animationTicks=input.getLongOr("animation_ticks",0);clientFertilizer=input.getBooleanOr("fertilizer",false);clientBoneMeal=Math.clamp(input.getIntOr("bone_meal",0),0,64);clientAnimationTick=level==null?0:level.getGameTime();return;} super.loadAdditional(input); link.load(input); cursor=Math.floorMod(input.getIntOr("cursor",0),core.plots()); status=Math.clamp(input.getIntOr("status",IDLE),IDLE,NO_FERTILIZER); validPlots=Math.clamp(input.getIntOr("valid_plots",0),0,core.plots()); maturePlots=Math.clamp(input.getIntOr("mature_plots",0),0,validPlots); items.clear(); ContainerHelper.loadAllItems(input,items); for(var stack:items) stack.setCount(Math.min(stack.getCount(),getMaxStackSize(stack))); for(int i=CONTAINER_SIZE;i<CONTAINER_SIZE+3;i++){if(i>= CONTAINER_SIZE+core.tier().upgradeSlots()||MachineUpgrades.fromStack(items.get(i))==MachineUpgrade.NONE) items.set(i,ItemStack.EMPTY);for(int j=CONTAINER_SIZE;j<i;j++)if(!items.get(i).isEmpty()&&MachineUpgrades.fromStack(items.get(i)).is(MachineUpgrades.fromStack(items.get(j)))) items.set(i,ItemStack.EMPTY);items.get(i).setCount(Math.min(1,items.get(i).getCount()));} if(!items.get(FERTILIZER_SLOT).is(RenroVel.FERTILIZER_MODULE))items.set(FERTILIZER_SLOT,ItemStack.EMPTY);else items.get(FERTILIZER_SLOT).setCount(1); if(!items.get(FERTILIZER_INPUT).is(Items.BONE_MEAL))items.set(FERTILIZER_INPUT,ItemStack.EMPTY); core.restore(input.getLongOr("energy",0),input.getIntOr("action_clock",0),input.getIntOr("cycle_interval",ACTION_INTERVAL),MachineUpgrades.fromStack(items.get(CONTAINER_SIZE)),MachineUpgrades.fromStack(items.get(CONTAINER_SIZE+1)),MachineUpgrades.fromStack(items.get(CONTAINER_SIZE+2))); animationTicks=Math.max(0,input.getLongOr("animation_ticks",0)); animationRemaining=Math.clamp(input.getIntOr("animation_remaining",0),0,6); clearPending(); var pending=input.childOrEmpty("pending_harvest"); var pos=pending.read("pos",BlockPos.CODEC); var state=pending.read("state",BlockState.CODEC); var drops=pending.read("drops",ItemStack.CODEC.listOf()); if(pos.isPresent()&&state.isPresent()&&drops.isPresent()){ var saved=state.get(); int type=cropIndex(saved); if(type>=0&&CROPS[type].isMaxAge(saved)){ int cost=pending.getIntOr("cost",(int)HARVEST_COST); pendingCost=(int)HARVEST_COST; for(int efficiency=1;efficiency<=5;efficiency++) if(cost==UpgradeStats.energy((int)HARVEST_COST,efficiency)) pendingCost=cost; pendingPos=pos.get().immutable(); pendingState=saved; pendingDrops=drops.get().stream().filter(stack->!stack.isEmpty()).map(ItemStack::copy).toList(); }} lastReceiveTick=Long.MIN_VALUE; receivedThisTick=0; }
 /**
  * Runs once on the server: dismantling stops serverTick, receiveFrom and setChanged from acting
  * on this entity afterwards, and it is skipped if another block entity already occupies the
  * position. Open menus close before the slots empty, and each slot is set to EMPTY before its
  * stack is dropped at the block centre, so no stack is both dropped and still held.
  */
 @Override public void preRemoveSideEffects(BlockPos pos, BlockState oldState) { if (level != null && !level.isClientSide()) { if(dismantling||(level.getBlockEntity(pos)!=null&&level.getBlockEntity(pos)!=this)) return; dismantling=true; for(var player:level.players()) if(player instanceof ServerPlayer viewer&&viewer.containerMenu instanceof QuantumCultivatorMenu menu&&menu.references(this)) viewer.closeContainer(); for(int slot=0;slot<items.size();slot++){var stack=items.set(slot,ItemStack.EMPTY); if(!stack.isEmpty()) Containers.dropItemStack(level,pos.getX()+0.5,pos.getY()+0.5,pos.getZ()+0.5,stack);} } clearPending(); super.preRemoveSideEffects(pos, oldState); }
 public boolean isDismantling() { return dismantling; }
 /**
  * core is null until the constructor assigns it. Neighbours are notified only when the comparator
  * level changes, and a render sync is sent only when module presence or the bone meal count
  * changes.
  */
 @Override public void setChanged() { super.setChanged(); if(core==null||level==null||level.isClientSide()||dismantling) return; int signal=comparatorSignal(); if(signal!=lastComparatorSignal){lastComparatorSignal=signal; level.updateNeighbourForOutputSignal(worldPosition,getBlockState().getBlock());} int module=hasFertilizer()?1:0, stock=items.get(FERTILIZER_INPUT).getCount(); if(module!=lastFertilizer||stock!=lastBoneMeal){lastFertilizer=module; lastBoneMeal=stock; syncRender();} }
 /**
  * Integer scale from 0 to 15: 8000 of 16000 gives 7, and only a full buffer gives 15. The
  * multiply is done in long arithmetic before dividing.
  */
 public int comparatorSignal() { return (int)(energy().stored()*15/energy().capacity()); }
 /**
  * slot is a container index; the core's upgrade index is slot minus CONTAINER_SIZE.
  */
 public boolean canRemoveUpgrade(int slot) { return core.canChangeUpgrade(slot-CONTAINER_SIZE,MachineUpgrade.NONE); }
 /**
  * Upgrade slots are 13, 14 and 15.
  */
 private static boolean isUpgradeSlot(int slot) { return slot>=CONTAINER_SIZE&&slot<CONTAINER_SIZE+3; }
 /**
  * hasFertilizer reads slot 16 on the server; the client getters return values from the last
  * render tag.
  */
 public boolean hasFertilizer() { return items.get(FERTILIZER_SLOT).is(RenroVel.FERTILIZER_MODULE); } public boolean clientFertilizer() { return clientFertilizer; } public int clientBoneMeal() { return clientBoneMeal; }
 /**
  * A stack that maps to no upgrade is always refused before the core is asked.
  */
 public boolean canInstallUpgrade(int slot, ItemStack stack) { MachineUpgrade upgrade=MachineUpgrades.fromStack(stack); return upgrade!=MachineUpgrade.NONE&&core.canChangeUpgrade(slot-CONTAINER_SIZE,upgrade); }
 /**
  * Sets bit 1 for efficiency, 2 for speed and 4 for capacity across the tier's upgrade slots;
  * efficiency plus capacity gives 5.
  */
 public int moduleMask(){int mask=0;for(int slot=0;slot<core.tier().upgradeSlots();slot++)mask|=switch(core.upgrade(slot).family()){case EFFICIENCY->1;case SPEED->2;case CAPACITY->4;default->0;};return mask;}
 /**
  * Accepts only a step of exactly one tier, by a player who may build and can still use the block.
  * The cursor is saved as a world position before the area grows, then mapped back into the new
  * grid, falling back to 0. If setBlock fails nothing else changes; a core refusal after the state
  * change throws. Menus on this entity are closed.
  */
 public boolean promote(Player player, MachineTier next){if(level==null||level.isClientSide()||!player.getAbilities().mayBuild||!stillValid(player)||next.number()!=core.tier().number()+1)return false;var oldCursor=plotPosition(cursor);var old=getBlockState();var state=old.setValue(QuantumCultivatorBlock.TIER,next.number());if(!level.setBlock(worldPosition,state,Block.UPDATE_CLIENTS))return false;if(!core.promote(next))throw new IllegalStateException("Validated cultivator promotion failed");cursor=Math.max(0,indexOfPlot(oldCursor));for(var p:level.players())if(p instanceof ServerPlayer viewer&&viewer.containerMenu instanceof QuantumCultivatorMenu menu&&menu.references(this))viewer.closeContainer();setChanged();level.updateNeighborsAt(worldPosition,state.getBlock(),null);return true;}
 /**
  * animationStep is 1, 2 or 4 for tiers 1-3, doubled when any module property equals 2.
  * clientAnimation adds the game ticks since the last render tag, clamped to 0..ACTION_INTERVAL,
  * plus the partial tick, times the step: step 2, 5 ticks elapsed and partial 0.5 add 11.
  * getUpdateTag sends only render_only data, which loadAdditional applies without touching
  * inventory.
  */
 public long animationTicks(){return animationTicks;} public int animationStep(){var state=getBlockState();int tier=state.getValue(QuantumCultivatorBlock.TIER);boolean fast=state.getValue(QuantumCultivatorBlock.MODULE)==2||state.getValue(QuantumCultivatorBlock.EXTRA_MODULE)==2||state.getValue(QuantumCultivatorBlock.THIRD_MODULE)==2;return (1<<(tier-1))*(fast?2:1);} public double clientAnimation(float partial){return animationTicks+((getBlockState().getValue(QuantumCultivatorBlock.ACTIVE)&&level!=null)?Math.clamp(level.getGameTime()-clientAnimationTick,0,ACTION_INTERVAL)+partial:0)*animationStep();} @Override public void setLevel(Level level){super.setLevel(level);clientAnimationTick=level.getGameTime();} private void syncRender(){if(level!=null&&!level.isClientSide()) level.sendBlockUpdated(worldPosition,getBlockState(),getBlockState(),Block.UPDATE_CLIENTS);} @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries){var tag=new CompoundTag();tag.putBoolean("render_only",true);tag.putLong("animation_ticks",animationTicks);tag.putBoolean("fertilizer",hasFertilizer());tag.putInt("bone_meal",items.get(FERTILIZER_INPUT).getCount());return tag;} @Override public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
}
