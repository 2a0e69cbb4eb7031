/*
 * Runs a multiblock mining machine that turns a sample item and stacks of matter into output
 * drops, drawing energy and turning cold coolant into hot coolant. serverTick drives each game
 * tick. It re-inspects and binds the structure when flagged or due, spends energy on commissioning
 * steps, lets the item link move items, then calls work. work starts a batch by reserving matter
 * and advances the MiningCore until finish commits the drops. Slot 0 holds matter, slot 1 the
 * sample, slots 2 to 10 outputs and slot 11 the upgrade module, with the container methods locking
 * slots 1 and 11 when a batch or the core forbids changes. Most stops record a status code, which
 * the menu reads through packed menuData values and the client renderer through a reduced update
 * tag.
 */
package pt.renrovel.mining;

import java.util.List;

import net.fabricmc.fabric.api.transfer.v1.fluid.FluidStorageUtil;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariant;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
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
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import pt.renrovel.crafting.AssemblerBlock;
import pt.renrovel.energy.EnergyBuffer;
import pt.renrovel.energy.EnergyTransfer;
import pt.renrovel.energy.MiningCore;
import pt.renrovel.fluid.FluidPair;
import pt.renrovel.fluid.FluidPort;
import pt.renrovel.fluid.QuantumFluids;
import pt.renrovel.machine.FarmOutput;
import pt.renrovel.machine.MachineUpgrade;
import pt.renrovel.machine.MachineUpgrades;
import pt.renrovel.machine.StructureCheck;
import pt.renrovel.machine.UpgradeStats;
import pt.renrovel.network.LinkedMachine;
import pt.renrovel.network.MachineItemLink;
import pt.renrovel.network.RenroVelReceiver;

public final class MiningBlockEntity extends BlockEntity implements MenuProvider, WorldlyContainer, RenroVelReceiver, LinkedMachine {
    // Contiguous menu/client statuses: idle, working, no sample, no matter, power, coolant, hot, no space, structure, unloaded, disabled, assembly.
    public static final int IDLE=0, WORKING=1, NO_SAMPLE=2, NO_MATTER=3, NO_ENERGY=4, NO_COLD=5, HOT_FULL=6, OUTPUT_FULL=7, STRUCTURE=8, UNLOADED=9, DISABLED=10, ASSEMBLY=11;
    /**
     * The nine output slots: the only slots extractable through any face and the ones returned by
     * linkOutputs.
     */
    private static final int[] OUTPUTS={2,3,4,5,6,7,8,9,10};
    /**
     * Twelve slots: 0 matter feed, 1 sample (one item), 2 to 10 outputs, 11 upgrade module (one
     * item). The FarmOutput below wraps this same list, so committed drops land directly here.
     */
    private final net.minecraft.core.NonNullList<ItemStack> items=net.minecraft.core.NonNullList.withSize(12,ItemStack.EMPTY);
    private final FarmOutput output=new FarmOutput(items,OUTPUTS);
    private final MiningCore core=new MiningCore();
    private final MachineItemLink link=new MachineItemLink();
    /**
     * 648000 droplets is eight buckets at 81000 droplets each. Capacity follows the module in slot
     * 11 through fluidCapacity, so fluidFits is checked before any module change. Every fluid
     * change marks the entity changed and syncs clients.
     */
    private final FluidPair fluids=new FluidPair(() -> QuantumFluids.COLD,() -> QuantumFluids.HOT,648000L,()->fluidCapacity(MachineUpgrades.fromStack(items.get(11))),this::live,()->{setChanged();sync();});
    /**
     * Matter already taken from slot 0 for the running batch. finish consumes it, cancelBatch
     * returns it and removal drops it. It can outlive batch when loadAdditional rejects the saved
     * batch.
     */
    private ItemStack reserved=ItemStack.EMPTY;
    /**
     * Profile of the running batch, or null when none runs; while non-null the sample slot is
     * locked.
     */
    private OreProfile batch;
    /**
     * dirty forces a fresh inspection on the next tick; removing is raised once teardown starts so
     * live() turns false.
     */
    private boolean dirty=true, valid, commissioning, charging, enabled=true, removing;
    private int assembly, status, clientModule, clientProfile;
    /**
     * Game times of the last inspection in finish, the last server tick and the last energy
     * receive; received counts energy taken in the current tick; clientAt is the game time of the
     * last load, used for client interpolation.
     */
    private long finishChecked=Long.MIN_VALUE, checked=Long.MIN_VALUE, lastTick=Long.MIN_VALUE, lastReceive=Long.MIN_VALUE, received, clock, clientAt;
    /**
     * Offset from StructureCheck.phase, passed to StructureCheck.due so periodic inspections of
     * machines at different positions can fall on different ticks.
     */
    private final int inspectionPhase;
    private MiningStructure.Inspection inspection=new MiningStructure.Inspection(MiningStructure.Status.MISSING,null,0);
    /**
     * Cache for canFit: the drop list is rebuilt only when the profile object changes.
     */
    private OreProfile plannedProfile; private List<ItemStack> plannedDrops;

    public MiningBlockEntity(BlockPos pos, BlockState state){super(MiningBlocks.ENTITY,pos,state);inspectionPhase=StructureCheck.phase(pos);}
    public Direction facing(){return getBlockState().getValue(AssemblerBlock.FACING);}
    public MiningCore core(){return core;} @Override public EnergyBuffer energy(){return core.energy();}
    @Override public pt.renrovel.network.MachineItemLink itemLink(){return link;} @Override public int[] linkOutputs(){return OUTPUTS.clone();}
    /**
     * Guard for every mutating entry point: false on the client, after teardown starts, or when
     * this instance is no longer the block entity stored at its position.
     */
    public boolean live(){return !removing&&!isRemoved()&&level instanceof ServerLevel&&level.getBlockEntity(worldPosition)==this;}
    public FluidPair fluids(){return fluids;} public boolean enabled(){return enabled;} public int status(){return status;} public int assembly(){return assembly;}
    public OreProfile profile(){return batch!=null?batch:OreProfile.sample(items.get(1));} public ItemStack reserved(){return reserved.copy();}
    /**
     * validStructure needs a passing inspection not invalidated since; formed also needs all
     * ASSEMBLY_TICKS commissioning steps, and only then do coolingPort and work operate.
     */
    public boolean validStructure(){return valid&&!dirty;} public boolean formed(){return validStructure()&&assembly==MiningLayout.ASSEMBLY_TICKS;}
    public MiningStructure.Inspection inspection(){return inspection;} public void invalidateStructure(){dirty=true;sync();}

    public boolean startAssembly(){
        // Needs stored energy for at least one commissioning step; serverTick pays the steps one
        // per tick.
        if(!live()||!validStructure()||assembly==MiningLayout.ASSEMBLY_TICKS||energy().stored()<MiningLayout.ASSEMBLY_COST)return false;
        commissioning=true;setChanged();sync();return true;
    }
    public boolean toggle(){if(!live())return false;enabled=!enabled;setChanged();sync();return true;}

    public boolean cancelBatch(){
        if(!live()||reserved.isEmpty())return false;
        // Works on a copy so a partial fit changes nothing. Reserved matter first merges into
        // matching stacks in slot 0 and the outputs, then the remainder takes the first empty one
        // of those slots. Example: 40 reserved against a matching 50-stack in slot 0 moves 14
        // there and puts 26 in the first empty slot.
        NonNullList<ItemStack> next=NonNullList.withSize(12,ItemStack.EMPTY);
        for(int i=0;i<12;i++)next.set(i,items.get(i).copy());
        ItemStack rest=reserved.copy();int[] places={0,2,3,4,5,6,7,8,9,10};
        for(int i:places){ItemStack target=next.get(i);if(!target.isEmpty()&&ItemStack.isSameItemSameComponents(target,rest)){int moved=Math.min(rest.getCount(),target.getMaxStackSize()-target.getCount());target.grow(moved);rest.shrink(moved);}}
        for(int i:places){if(rest.isEmpty()||!next.get(i).isEmpty())continue;next.set(i,rest);rest=ItemStack.EMPTY;}
        // No empty slot for the remainder means failure with the inventory untouched.
        if(!rest.isEmpty())return false;
        // Disabling means work will not reserve the returned matter again until toggle is called.
        for(int i:places)items.set(i,next.get(i));reserved=ItemStack.EMPTY;batch=null;core.complete();enabled=false;status=DISABLED;setChanged();sync();return true;
    }
    @Override
    public long receiveFrom(EnergyBuffer source, long budget){
        if(!live()||budget<0)return 0;
        // received resets when the game time changes, so core.inputLimit caps intake per tick
        // across all callers. With a limit of 1000, a first call moving 600 leaves at most 400 for
        // the same tick.
        long now=level.getGameTime(); if(lastReceive!=now){lastReceive=now;received=0;}
        long moved=EnergyTransfer.move(source,energy(),Math.min(budget,core.inputLimit()-received));
        received+=moved;if(moved>0)level.blockEntityChanged(worldPosition);return moved;
    }

    public Storage<FluidVariant> coolingPort(BlockPos port){
        // Ports exist only on an assembled structure. The false position is the cold inlet, the
        // true position the hot outlet, and any other position gets null.
        if(!formed())return null;
        if(port.equals(MiningLayout.cooling(worldPosition,facing(),false)))return fluids.inlet;
        if(port.equals(MiningLayout.cooling(worldPosition,facing(),true)))return fluids.outlet;
        return null;
    }
    public boolean interactCooling(Player player, InteractionHand hand){
        if(!live())return false;
        if(player.getItemInHand(hand).is(Items.BUCKET)){
            // An empty bucket drains hot coolant once the output holds a full bucket (81000
            // droplets), otherwise it is offered the cold input through a FluidPort. Any other
            // held item interacts with the inlet.
            if(fluids.output.amount>=81000)return FluidStorageUtil.interactWithFluidStorage(fluids.outlet,player,hand);
            return FluidStorageUtil.interactWithFluidStorage(new FluidPort(fluids.input,false,true,this::live),player,hand);
        }return FluidStorageUtil.interactWithFluidStorage(fluids.inlet,player,hand);
    }

    /**
     * Converts millibuckets to droplets: a coolant of 250 needs 81000*250/1000 = 20250 droplets
     * per batch.
     */
    private long coolant(OreProfile profile){return 81000L*profile.coolant/1000;}
    /**
     * Sets NO_COLD when the input is short and HOT_FULL when canCycle refuses; callers return
     * without setting their own status.
     */
    private boolean coolingReady(OreProfile profile){
        long required=coolant(profile);
        if(fluids.input.amount<required){status=NO_COLD;return false;}
        if(!fluids.canCycle(required)){status=HOT_FULL;return false;}
        return true;
    }
    private boolean canFit(OreProfile profile){
        if(profile!=plannedProfile){plannedProfile=profile;plannedDrops=java.util.List.of(profile.result());}
        return output.canFit(plannedDrops);
    }

    private boolean finish(){
        // Reuses this tick's inspection when nothing marked the structure dirty, so repeated
        // finish calls in one tick, as in the bulk loop, inspect once.
        MiningStructure.Inspection check=finishChecked==level.getGameTime()&&!dirty?inspection:MiningStructure.inspect(this);
        finishChecked=level.getGameTime();inspection=check;
        // A broken or unloaded structure clears valid and sets dirty so the next serverTick
        // re-inspects; the batch and its reserved matter stay.
        if(!check.complete()){inspection=check;valid=false;dirty=true;status=check.status()==MiningStructure.Status.UNLOADED?UNLOADED:STRUCTURE;return false;}
        if(!canFit(batch)){status=OUTPUT_FULL;return false;}
        // Coolant is cycled only at completion and after the space check. Drops are committed and
        // the reserved matter discarded as consumed only if the cycle succeeds.
        if(coolingReady(batch)&&fluids.cycle(coolant(batch))){output.commit();reserved=ItemStack.EMPTY;batch=null;core.complete();status=IDLE;setChanged();return true;}
        return false;
    }

    private boolean work(){
        // ASSEMBLY means a valid structure whose commissioning is unfinished; UNLOADED comes from
        // the last inspection.
        if(!formed()){status=inspection.status()==MiningStructure.Status.UNLOADED?UNLOADED:(validStructure()?ASSEMBLY:STRUCTURE);return false;}
        // A redstone signal pauses work like the toggle but leaves enabled unchanged.
        if(!enabled||level.hasNeighborSignal(worldPosition)){status=DISABLED;return false;}
        if(batch==null){
            // Reserved matter without a batch follows a rejected load; work stays blocked until
            // cancelBatch returns it.
            if(!reserved.isEmpty()){status=OUTPUT_FULL;return false;}
            OreProfile candidate=OreProfile.sample(items.get(1));
            if(candidate==null){status=NO_SAMPLE;return false;}
            if(!OreProfile.feed(items.get(0))||items.get(0).getCount()<candidate.matter){status=NO_MATTER;return false;}
            if(!canFit(candidate)){status=OUTPUT_FULL;return false;}
            if(!coolingReady(candidate))return false;
            // First tick's share of the cost, by integer division: 2000 energy over 100 ticks
            // needs 20 stored before a batch starts.
            int first=core.configuredCost(candidate.energy)/core.configuredTicks(candidate.ticks);
            if(energy().stored()<first){status=NO_ENERGY;return false;}
            if(!core.begin(candidate.energy,candidate.ticks))return false;
            // Matter leaves slot 0 only after every check passed and core.begin accepted, so
            // failed starts take nothing.
            reserved=net.minecraft.world.ContainerHelper.removeItem(items,0,candidate.matter);
            batch=candidate;setChanged();
        }
        // A core already complete, such as after a blocked finish, goes straight to finish instead
        // of ticking.
        if(core.ready())return finish();
        if(!canFit(batch)){status=OUTPUT_FULL;return false;}
        if(!coolingReady(batch))return false;
        if(!core.tick()){status=NO_ENERGY;return false;}
        // clock advances only on working ticks and feeds clientClock.
        status=WORKING;clock++;level.blockEntityChanged(worldPosition);
        // Finishing right after the last step avoids an idle tick; the tick counts as worked even
        // if finish is blocked.
        if(core.ready())finish();return true;
    }

    public static void serverTick(Level level, BlockPos pos, BlockState blockState, MiningBlockEntity root){
        // Runs at most once per game tick even if invoked more than once.
        if(!root.live()||root.lastTick==level.getGameTime())return;
        root.lastTick=level.getGameTime();boolean before=root.valid;boolean wasCharging=root.charging;int oldStatus=root.status;
        // Inspects when dirty or when the phased interval comes due. A complete structure is bound
        // if the inspection asks for it, while an incomplete one is unbound unless the area is
        // only unloaded.
        if(root.dirty||StructureCheck.due(level.getGameTime(),root.checked,root.inspectionPhase)){
            root.inspection=MiningStructure.inspect(root);root.valid=root.inspection.complete();root.dirty=false;root.checked=level.getGameTime();
            if(root.valid){if(root.inspection.needsBinding())MiningStructure.bind(root,root.assembly>0);}
            else if(root.inspection.status()!=MiningStructure.Status.UNLOADED)MiningStructure.unbind(root);
        }
        // Simulates the extraction first so energy is taken only when a whole step can be paid; a
        // short tick pauses assembly. The first step calls bind with true.
        root.charging=false;if(root.valid&&root.commissioning&&root.assembly<MiningLayout.ASSEMBLY_TICKS&&root.energy().extract(MiningLayout.ASSEMBLY_COST,true)==MiningLayout.ASSEMBLY_COST){
            root.energy().extract(MiningLayout.ASSEMBLY_COST,false);root.assembly++;root.charging=true;if(root.assembly==1)MiningStructure.bind(root,true);if(root.assembly==MiningLayout.ASSEMBLY_TICKS){root.commissioning=false;root.charging=false;}root.setChanged();
        }
        root.link.tick(root);boolean active=false;
        // Only a level-5 speed module claims extra operations from BulkWorkBudget; anything else
        // gets one.
        int allowance=root.core.upgrade().is(MachineUpgrade.SPEED)&&root.core.upgrade().level()==5?pt.renrovel.machine.BulkWorkBudget.claim(level,pos):1;
        // Later operations first let the link refill inputs. The loop stops when an operation
        // fails or leaves a batch running, so extra operations follow only a finished batch.
        for(int op=0;op<allowance;op++){if(op>0)root.link.refillBatch(root);boolean worked=root.work();active|=worked;if(!worked||root.core.running())break;}
        BlockState state=root.getBlockState();
        // ACTIVE is written only on change, limiting block updates to transitions.
        if(state.getValue(AssemblerBlock.ACTIVE)!=active)level.setBlock(pos,state.setValue(AssemblerBlock.ACTIVE,active),Block.UPDATE_CLIENTS);
        // Syncs on any change in validity, charging or status, else every 10 ticks, or every 4
        // while charging, matching the clamps in clientClock and clientAssembly.
        if(before!=root.valid||wasCharging!=root.charging||oldStatus!=root.status||level.getGameTime()%10==0||root.charging&&level.getGameTime()%4==0)root.sync();
    }

    public long fluidCapacity(MachineUpgrade module){
        // A level-5 speed module multiplies the eight-bucket base by 4; a capacity module of level
        // L above 1 multiplies it by 2^(L-1), so level 3 gives 2592000; anything else keeps
        // 648000.
        return 648000L*(module.is(MachineUpgrade.SPEED)&&module.level()==5?4:module.is(MachineUpgrade.CAPACITY)&&module.level()>1?1L<<module.level()-1:1);
    }
    /**
     * Both tanks must stay within the capacity the module gives.
     */
    private boolean fluidFits(MachineUpgrade module){return fluids.input.amount<=fluidCapacity(module)&&fluids.output.amount<=fluidCapacity(module);}
    public boolean canRemoveModule(){return core.canChange(MachineUpgrade.NONE)&&fluidFits(MachineUpgrade.NONE);}

    @Override public int getContainerSize(){return 12;} @Override public boolean isEmpty(){return items.stream().allMatch(ItemStack::isEmpty);}
    @Override public ItemStack getItem(int slot){return slot>=0&&slot<12?items.get(slot):ItemStack.EMPTY;}
    /**
     * Only slot 0 (feed), slot 1 (a sample while no batch runs) and slot 11 (a module the core and
     * tanks accept) take items; outputs never do.
     */
    @Override public boolean canPlaceItem(int slot, ItemStack stack){return slot==0?OreProfile.feed(stack):slot==1?batch==null&&OreProfile.sample(stack)!=null:slot==11&&MachineUpgrades.fromStack(stack)!=MachineUpgrade.NONE&&core.canChange(MachineUpgrades.fromStack(stack))&&fluidFits(MachineUpgrades.fromStack(stack));}
    /**
     * Rejected writes return silently. For slot 11, core.change runs inside the check before the
     * item is stored, and an empty stack is still checked against fluidFits and core.change. Slots
     * 1 and 11 are clamped to one item.
     */
    @Override public void setItem(int slot, ItemStack stack){if(slot<0||slot>=12||slot==1&&batch!=null||slot==0&&!stack.isEmpty()&&!canPlaceItem(slot,stack))return;if(slot==1&&!stack.isEmpty()&&OreProfile.sample(stack)==null)return;if(slot==11&&(!stack.isEmpty()&&MachineUpgrades.fromStack(stack)==MachineUpgrade.NONE||!fluidFits(MachineUpgrades.fromStack(stack))||!core.change(MachineUpgrades.fromStack(stack))))return;items.set(slot,stack.isEmpty()?ItemStack.EMPTY:stack.copyWithCount(Math.min(stack.getCount(),slot==1||slot==11?1:stack.getMaxStackSize())));setChanged();}
    /**
     * After a module slot removal the core switches to whatever slot 11 now holds.
     */
    @Override public ItemStack removeItem(int slot, int count){if(slot<0||slot>=12||slot==1&&batch!=null||slot==11&&!canRemoveModule())return ItemStack.EMPTY;ItemStack removed=net.minecraft.world.ContainerHelper.removeItem(items,slot,count);if(slot==11)core.change(MachineUpgrades.fromStack(items.get(slot)));if(!removed.isEmpty())setChanged();return removed;}
    /**
     * Both go through removeItem, so its slot locks apply; only a non-live entity has its list
     * cleared outright.
     */
    @Override public ItemStack removeItemNoUpdate(int slot){return removeItem(slot,64);} @Override public void clearContent(){if(!live()){items.clear();return;}for(int slot=0;slot<12;slot++)removeItem(slot,64);}
    @Override public boolean stillValid(Player player){return live()&&Container.stillValidBlockEntity(this,player);}
    /**
     * Automation inserts only from above into slot 0 and extracts slots 2 to 10 from any face.
     */
    @Override public int[] getSlotsForFace(Direction face){return face==Direction.UP?new int[]{0}:OUTPUTS.clone();}
    @Override public boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction face){return slot==0&&canPlaceItem(slot,stack);} @Override public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction face){return slot>=2&&slot<=10;}

    @Override public Component getDisplayName(){return Component.translatable("block.renrovel.quantum_mining");}
    @Override public AbstractContainerMenu createMenu(int id, Inventory inv, Player player){return new MiningMenu(id,inv,this);}

    /**
     * Values are split into low and high 16-bit halves because menu data reaches the client as
     * shorts: 100000 energy is sent as 34464 and 1. Fluids are converted from droplets to
     * millibuckets first.
     */
    public ContainerData menuData(){return new ContainerData(){
        @Override public int get(int index){
            OreProfile recipe=profile();
            MiningLayout.Cell c=inspection.cell();
            BlockPos at=c==null?worldPosition:MiningLayout.position(worldPosition,facing(),c);
            return switch(index){
                case 0->(int)(energy().stored()&65535);case 1->(int)(energy().stored()>>>16);case 2->(int)(energy().capacity()&65535);case 3->(int)(energy().capacity()>>>16);
                case 4->status;case 5->assembly;case 6->inspection.status().ordinal();case 7->enabled?1:0;
                case 8->recipe==null?0:recipe.id();case 9->core.progress();case 10->core.running()?core.duration():recipe==null?0:core.configuredTicks(recipe.ticks);
                case 11->(core.running()?core.total():recipe==null?0:core.configuredCost(recipe.energy))&65535;case 12->(core.running()?core.total():recipe==null?0:core.configuredCost(recipe.energy))>>>16;
                // Index 19 is 0 with nothing reserved, 65535 for reserved matter without a batch,
                // otherwise the batch id. Indices 15 and 16 hold the unmasked millibucket value
                // and 30 and 31 its high half.
                case 13->recipe==null?0:recipe.coolant;case 14->recipe==null?0:recipe.matter;case 15->(int)(fluids.input.amount*1000/81000);case 16->(int)(fluids.output.amount*1000/81000);case 17->core.upgrade().id();case 18->validStructure()?1:0;case 19->reserved.isEmpty()?0:(batch==null?65535:batch.id());
                // Coordinates of the cell the inspection reports, or of the controller when none
                // is reported.
                case 20->at.getX()&65535;case 21->at.getX()>>>16;case 22->at.getY()&65535;case 23->at.getY()>>>16;case 24->at.getZ()&65535;case 25->at.getZ()>>>16;case 26->core.spent()&65535;case 27->core.spent()>>>16;
                case 28->(int)(fluids.capacity()*1000/81000)&65535;case 29->(int)(fluids.capacity()*1000/81000)>>>16;case 30->(int)(fluids.input.amount*1000/81000)>>>16;case 31->(int)(fluids.output.amount*1000/81000)>>>16;default->0;};
        }
        // Read-only: client writes are ignored.
        @Override public void set(int index, int value){}
        @Override public int getCount(){return 32;}
    };}

    /**
     * Adds up to 4 ticks since the last update plus the partial tick while charging.
     */
    public double clientAssembly(float tick){return assembly+(charging&&level!=null?Math.clamp(level.getGameTime()-clientAt,0,4)+tick:0);}
    /**
     * Same interpolation with a 10-tick clamp, applied while the block state is ACTIVE.
     */
    public double clientClock(float tick){return clock+(level!=null&&getBlockState().getValue(AssemblerBlock.ACTIVE)?Math.clamp(level.getGameTime()-clientAt,0,10)+tick:0);}
    /**
     * Clients use ids from the last update tag; the server reads them live.
     */
    public int renderModule(){return level!=null&&level.isClientSide()?clientModule:core.upgrade().id();}
    public int renderProfile(){OreProfile profile=profile();return level!=null&&level.isClientSide()?clientProfile:profile==null?0:profile.id();}
    /**
     * Sends a block update so getUpdatePacket's tag reaches clients; skipped when not live.
     */
    private void sync(){if(live())level.sendBlockUpdated(worldPosition,getBlockState(),getBlockState(),Block.UPDATE_CLIENTS);}
    /**
     * Saves the core's progress, cost and duration with the batch id and reserved matter so
     * loadAdditional can rebuild a running batch.
     */
    @Override protected void saveAdditional(ValueOutput out){super.saveAdditional(out);net.minecraft.world.ContainerHelper.saveAllItems(out,items);link.save(out);fluids.save(out.child("fluids"));out.putLong("energy",energy().stored());out.putInt("assembly",assembly);out.putBoolean("commissioning",commissioning);out.putBoolean("enabled",enabled);out.putLong("clock",clock);out.putInt("batch",batch==null?0:batch.id());out.store("reserved",ItemStack.OPTIONAL_CODEC,reserved);out.putInt("progress",core.progress());out.putInt("cost",core.total());out.putInt("duration",core.duration());}
    @Override protected void loadAdditional(ValueInput input){
        super.loadAdditional(input);assembly=Math.clamp(input.getIntOr("assembly",0),0,MiningLayout.ASSEMBLY_TICKS);clock=Math.max(0L,input.getLongOr("clock",0L));clientAt=level==null?0:level.getGameTime();
        // Update tags from getUpdateTag carry render_only and only render fields; returning here
        // keeps them from clearing inventory and batch state.
        if(input.getBooleanOr("render_only",false)){valid=input.getBooleanOr("valid",false);dirty=false;charging=input.getBooleanOr("charging",false);clientModule=input.getIntOr("module",0);clientProfile=input.getIntOr("profile",0);return;}
        // A saved batch survives only if the reserved matter is a feed stack of exactly
        // batch.matter items and validCycle accepts the saved cost and duration. Otherwise the
        // core restores with zero cost and duration. dirty and the reset guards force inspection
        // and binding on the first tick.
        items.clear();net.minecraft.world.ContainerHelper.loadAllItems(input,items);fluids.load(input.childOrEmpty("fluids"));link.load(input);batch=OreProfile.byId(input.getIntOr("batch",0));reserved=input.read("reserved",ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY);int cost=input.getIntOr("cost",0),duration=input.getIntOr("duration",0);if(batch!=null&&(!OreProfile.feed(reserved)||reserved.getCount()!=batch.matter||!UpgradeStats.validCycle(batch.energy,batch.ticks,cost,duration)))batch=null;core.restore(input.getLongOr("energy",0L),MachineUpgrades.fromStack(items.get(11)),input.getIntOr("progress",0),batch==null?0:cost,batch==null?0:duration);commissioning=input.getBooleanOr("commissioning",false);enabled=input.getBooleanOr("enabled",true);dirty=true;removing=false;charging=false;valid=false;lastReceive=lastTick=checked=Long.MIN_VALUE;received=0;
    }
    /**
     * Validity is sent as validStructure, so a dirty structure reads as invalid on clients.
     */
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider lookup){CompoundTag t=new CompoundTag();t.putBoolean("render_only",true);t.putInt("assembly",assembly);t.putLong("clock",clock);t.putBoolean("valid",validStructure());t.putBoolean("charging",charging);t.putInt("module",core.upgrade().id());OreProfile p=profile();t.putInt("profile",p==null?0:p.id());return t;}
    @Override public ClientboundBlockEntityDataPacket getUpdatePacket(){return ClientboundBlockEntityDataPacket.create(this);}
    @Override public void preRemoveSideEffects(BlockPos pos, BlockState oldState){
        // Skips repeat calls and calls for a position now held by another block entity; removing
        // makes live() false for all that follows.
        if(removing||level!=null&&level.getBlockEntity(pos)!=null&&level.getBlockEntity(pos)!=this)return;removing=true;
        // Closes menus referencing this machine, unbinds the structure, then drops all twelve
        // slots and any reserved matter at the block centre.
        if(level instanceof ServerLevel){for(Player player:level.players())if(player instanceof ServerPlayer sp&&(sp.containerMenu instanceof MiningMenu m&&m.references(this)||sp.containerMenu instanceof pt.renrovel.network.MachineLinkSettingsMenu settings&&settings.references(this)))sp.closeContainer();MiningStructure.unbind(this);for(int slot=0;slot<12;slot++){ItemStack stack=items.set(slot,ItemStack.EMPTY);if(!stack.isEmpty())net.minecraft.world.Containers.dropItemStack(level,pos.getX()+.5,pos.getY()+.5,pos.getZ()+.5,stack);}if(!reserved.isEmpty()){net.minecraft.world.Containers.dropItemStack(level,pos.getX()+.5,pos.getY()+.5,pos.getZ()+.5,reserved);reserved=ItemStack.EMPTY;}}
        // Batch and core are cleared on both sides.
        batch=null;core.complete();super.preRemoveSideEffects(pos,oldState);
    }
}
