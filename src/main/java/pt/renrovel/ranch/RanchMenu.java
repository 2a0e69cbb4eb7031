/*
 * Builds the ranch controller's menu: eighteen machine slots followed by the player's 36 inventory
 * slots, for 54 menu slots in all. The machine slots are a wheat input, four sample slots, nine
 * output slots, an upgrade slot, an expansion slot, and carrot and seed inputs. On the server the
 * menu wraps the block entity's container and data. On the client (root null) it uses local
 * storage filled through the synced data slots, and its placement rules read those synced values
 * instead of asking the block entity. Button clicks and shift-clicks are checked here and then
 * passed to the block entity or routed by item kind.
 */
package pt.renrovel.ranch;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import pt.renrovel.machine.MachineUpgrade;
import pt.renrovel.machine.MachineUpgrades;
import pt.renrovel.machine.SampleExpansion;
import pt.renrovel.network.MachineItemLink;
import pt.renrovel.network.MachineLinkMenu;

public final class RanchMenu extends AbstractContainerMenu {
    public static final int MACHINE_SLOTS = 18;
    private final RanchBlockEntity root;
    private final net.minecraft.world.entity.player.Inventory inventory;
    private final Container items;
    private final ContainerData data;

    public RanchMenu(int id, Inventory inv) { this(id, inv, null); }

    public RanchMenu(int id, Inventory inv, RanchBlockEntity root) {
        super(RanchBlocks.MENU, id);
        this.root = root;
        this.inventory = inv;
        items = root == null ? new SimpleContainer(MACHINE_SLOTS) : root;
        // The client-side data array has 30 entries; on the server the length is whatever
        // root.menuData() supplies.
        data = root == null ? new SimpleContainerData(30) : root.menuData();
        addSlot(new Slot(items,0,16,43){public @Override boolean mayPlace(ItemStack s){return s.is(Items.WHEAT);}});
        addSample(1,0);
        // Nine output slots form a 3x3 grid. For example, n=7 gives column (5%3)=2 and row
        // (5/3)=1, so x=146 and y=61. Players can never place items in them.
        for(int n=2;n<11;n++) addSlot(new Slot(items,n,110+(n-2)%3*18,43+(n-2)/3*18){public @Override boolean mayPlace(ItemStack s){return false;}});
        addSlot(new Slot(items,11,16,113){public @Override boolean mayPlace(ItemStack s){return MachineUpgrades.fromStack(s)!=MachineUpgrade.NONE&&RanchMenu.this.items.canPlaceItem(11,s);} public @Override boolean mayPickup(Player p){
            // On the client, the upgrade can be taken out unless the synced value 17 equals the
            // capacity upgrade's id and the stored energy is above 128000. On the server the block
            // entity decides.
            return root==null?value(17)!=MachineUpgrade.CAPACITY.id()||energy()<=128000:root.canRemoveModule();} public int getMaxStackSize(){return 1;}});
        for(int channel=1;channel<4;channel++) addSample(RanchBlockEntity.SAMPLES[channel],channel);
        // On the client, an expansion of tier t fits only if no sample sits in a channel above t.
        // Taking it out needs unlocks(0), which means channels 1 to 3 are all empty.
        addSlot(new Slot(items,15,56,100){public int getMaxStackSize(){return 1;}public @Override boolean mayPlace(ItemStack s){return SampleExpansion.tier(s)>0&&(root==null?unlocks(SampleExpansion.tier(s)):root.canChangeExpansion(s));} public @Override boolean mayPickup(Player p){return root==null?unlocks(0):root.canChangeExpansion(ItemStack.EMPTY);}});
        addSlot(new Slot(items,16,16,61){public @Override boolean mayPlace(ItemStack s){return s.is(Items.CARROT);}});
        addSlot(new Slot(items,17,16,79){public @Override boolean mayPlace(ItemStack s){return s.is(Items.WHEAT_SEEDS);}});
        addStandardInventorySlots(inv,8,150);
        addDataSlots(data);
    }

    /**
     * Checks the channels above the given tier. For example, tier 1 checks SAMPLES[2] and
     * SAMPLES[3], and tier 3 checks nothing and so always passes.
     */
    private boolean unlocks(int tier) {
        for (int c = tier + 1; c < 4; c++) {
            if (!items.getItem(RanchBlockEntity.SAMPLES[c]).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sample slots lie in a 2x2 grid: channel 0 at (56,43), 1 at (74,43), 2 at (56,61) and 3 at
     * (74,61). A sample is refused while synced value 19 is nonzero, or when the channel is not
     * below value 28. It is also refused when the item is not a sample, or when another sample
     * slot already holds the same profile.
     */
    private void addSample(int index, int channel) { addSlot(new Slot(items,index,56+channel%2*18,43+channel/2*18){public int getMaxStackSize(){return 1;}public @Override boolean mayPlace(ItemStack s){
        if(value(19)!=0||channel>=value(28)||RanchProfile.sample(s)==null) return false; for(int n:RanchBlockEntity.SAMPLES) if(n!=index&&RanchProfile.sample(RanchMenu.this.items.getItem(n))==RanchProfile.sample(s)) return false; return true;}
    public @Override boolean mayPickup(Player p){return value(19)==0;}}); }
    /**
     * Synced data slots carry only 16 bits, so ints are split across two entries with the low half
     * first. For example, entries 0x86A0 and 0x0001 give 0x186A0, which is 100000.
     */
    public int value(int n){return data.get(n)&65535;} public int integer(int n){return value(n)|value(n+1)<<16;} public int energy(){return integer(0);} public int capacity(){return integer(2);}
    public boolean references(RanchBlockEntity b){return root==b;} public @Override boolean stillValid(Player p){return root==null||root.stillValid(p);}
    /**
     * Rejects the client-side copy, any player other than the menu's owner, and a menu that is not
     * currently open. Action ids at or above FIRST_ACTION go to the machine-link handler. Ids 0, 1
     * and 2 start assembly, toggle the machine or cancel the batch, and any other id fails.
     */
    public @Override boolean clickMenuButton(Player p,int action){if(root==null||p!=inventory.player||p.containerMenu!=this||!stillValid(p))return false; if(action>=MachineItemLink.FIRST_ACTION)return MachineLinkMenu.action(this,inventory,root,p,action); boolean ok=action==0?root.startAssembly():action==1?root.toggle():action==2?root.cancelBatch():false; if(ok)broadcastChanges(); return ok;}
    public @Override ItemStack quickMoveStack(Player p,int n){
        if(n<0||n>=54) return ItemStack.EMPTY; Slot slot=slots.get(n); if(!slot.hasItem()||!slot.mayPickup(p)) return ItemStack.EMPTY; ItemStack s=slot.getItem(); ItemStack before=s.copy();
        // Machine slots empty into the player slots, filling from the last slot backwards. From
        // the player inventory, items are sent by kind: expansions to slot 15, feed to its own
        // input slot, samples to the first sample slot that accepts them, and upgrades to slot 11.
        // Anything else moves between the main inventory (18–44) and the hotbar (45–53).
        boolean moved=n<MACHINE_SLOTS?moveItemStackTo(s,MACHINE_SLOTS,54,true):SampleExpansion.tier(s)>0?moveItemStackTo(s,15,16,false):RanchProfile.feed(s)?moveItemStackTo(s,s.is(Items.WHEAT)?0:s.is(Items.CARROT)?16:17,(s.is(Items.WHEAT)?0:s.is(Items.CARROT)?16:17)+1,false):RanchProfile.sample(s)!=null?moveMachine(s):MachineUpgrades.fromStack(s)!=MachineUpgrade.NONE?moveItemStackTo(s,11,12,false):moveItemStackTo(s,n<45?45:MACHINE_SLOTS,n<45?54:45,false);
        // Returns the copy taken before the move, so the caller can see what was moved.
        if(!moved) return ItemStack.EMPTY; if(s.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged(); slot.onTake(p,s); return before; }
    private boolean moveMachine(ItemStack s){for(int n:RanchBlockEntity.SAMPLES)if(moveItemStackTo(s,n,n+1,false))return true;return false;}
}
