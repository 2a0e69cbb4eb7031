/*
 * Serves the library controller's screen: the server filters the archive's stored pattern items by
 * category and search text, pages them into 36 display-only icon slots, and packs counts, page,
 * energy, structure and blueprint state into 16-bit data slots that sync to the client. Client
 * requests arrive through search and action, both gated by owner. action first calls
 * refresh(false), then rejects any request whose expected revision is stale. Each successful
 * change forces refresh(true), which bumps the revision, and broadcasts at once; otherwise
 * broadcastChanges rescans at most every 10 ticks.
 */
package pt.renrovel.library;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;

import pt.renrovel.crafting.AssemblerBlockEntity;
import pt.renrovel.crafting.Autocrafting;
import pt.renrovel.crafting.CraftingPattern;
import pt.renrovel.network.QuantumItemNetwork;

/**Server-authoritative: buttons are revision checked, pattern validated, and item transfers go through the archive API.*/
public final class LibraryMenu extends AbstractContainerMenu {
	/**
	 * Action codes for action(); anything above FILTER is rejected, and WITHDRAW's arg is a
	 * visible index 0 to 35, plus 36 for a shift withdraw.
	 */
	public static final int PAGE=0,DEPOSIT=1,DEPOSIT_ALL=2,WITHDRAW=3,GUIDE=4,LAYER=5,ASSEMBLE=6,FILTER=7;
	private final LibraryBlockEntity root;
	private final Inventory inventory;
	/**
	 * Display-only copies of the current page's pattern results; the 36 player inventory slots are
	 * added first, so these occupy menu slot indices 36 to 71.
	 */
	private final SimpleContainer icons=new SimpleContainer(36);
	/**
	 * Synced layout: 0-1 revision, 2-3 archive size, 4-5 filtered count, 6-7 page, 8-9 pages, 10
	 * guide, 11 layer, 12 assembly, 13-14 energy, 15 state, 16 filter, 17 free assemblers, 20-44
	 * blueprint cells, 46-51 controller x, y, z, 52 facing.
	 */
	private final SimpleContainerData data=new SimpleContainerData(64);
	private List<LibraryArchives.Stored> filtered=List.of();
	/**
	 * Snapshot of the shown page; WITHDRAW indexes into it, so it must match the icons the client
	 * saw for that revision.
	 */
	private List<LibraryArchives.Stored> visible=List.of();
	private int page,layer,filter,revision,seen=-1;
	private boolean guide;
	private String query="";
	/**
	 * Registry ids of items whose names matched on the client; a pattern also matches when its
	 * result's id is in this set.
	 */
	private Set<Integer> names=Set.of();
	private long lastScan=Long.MIN_VALUE;

	/**
	 * Client-side constructor: with no root, owner() is always false, stillValid() always true,
	 * and refresh returns at once.
	 */
	public LibraryMenu(int id,Inventory inv){this(id,inv,null);}
	public LibraryMenu(int id,Inventory inv,LibraryBlockEntity root){
		super(LibraryBlocks.MENU,id);
		this.root=root;this.inventory=inv;
		addStandardInventorySlots(inv,8,150);
		for(int i=0;i<36;i++){
			addSlot(new Slot(icons,i,8+i%9*18,42+(i/9)*18){
				@Override
				public boolean isFake(){
					return true;
				}

				@Override
				public boolean mayPickup(Player player){
					return false;
				}

				@Override
				public boolean mayPlace(ItemStack stack){
					return false;
				}

				/**The virtual grid is hidden while the guide is open.*/
				@Override
				public boolean isActive(){
					return !guide();
				}
			});
		}
		addDataSlots(data);
		refresh(true);
	}

	public boolean references(LibraryBlockEntity r){
		return root==r;
	}

	public int value(int index){
		return data.get(index)&0xFFFF;
	}

	/**
	 * Stores an int across two slots, low half first; 70000 becomes 4464 at index and 1 at
	 * index+1.
	 */
	private void integer(int index,int amount){
		data.set(index,amount&0xFFFF);
		data.set(index+1,amount>>>16&0xFFFF);
	}

	public int integer(int index){
		return value(index)|(value(index+1)<<16);
	}

	public int revision(){
		return integer(0);
	}

	public boolean guide(){
		return value(10)!=0;
	}

	/**
	 * Gate for every client request: the root must exist and be live, the player must be in range,
	 * be the player this menu was built for, and have this menu open.
	 */
	private boolean owner(Player player){
		return root!=null&&root.live()&&root.stillValid(player)&&player==inventory.player&&player.containerMenu==this;
	}

	@Override
	public boolean stillValid(Player player){
		return root==null||root.stillValid(player);
	}

	private void bump(){
		// Kept within 31 bits so the revision wraps to 0 instead of turning negative.
		revision=(revision+1)&0x7FFFFFFF;
		integer(0,revision);
	}

	private LibraryArchives.Archive archive(){
		return root==null?null:root.archive();
	}

	/**Entry search and pattern classification only run when forced or when stored entries changed, not every broadcast tick.*/
	public void refresh(boolean force){
		if(!(root!=null&&root.getLevel() instanceof ServerLevel level))
			return;
		LibraryArchives.Archive a=archive();

		int currentRevision=a==null?-1:a.revision();
		// Rebuild only when forced or when the archive revision moved; with no archive
		// currentRevision is -1.
		if(force||seen!=currentRevision){
			seen=currentRevision;
			List<LibraryArchives.Stored> source=a==null?List.of():a.entries();
			filtered=source.stream().filter(entry->{
				CraftingPattern pattern=Autocrafting.pattern(entry.item());
				if(pattern==null)
					return false;
				// Filter 0 shows every pattern; 1 to 3 pick a named kind and 4 falls to the
				// default, infusion.
				String category=switch(filter){
					case 1->"crafting";
					case 2->"crushing";
					case 3->"smelting";
					default->"infusion";
				};
				ItemStack result=pattern.result();
				return(filter==0||pattern.kind().equals(category))&&
						(query.isEmpty()||pattern.recipe().toString().toLowerCase(Locale.ROOT).contains(query)||
								BuiltInRegistries.ITEM.getKey(result.getItem()).toString().contains(query)||
								result.getHoverName().getString().toLowerCase(Locale.ROOT).contains(query)||
								names.contains(BuiltInRegistries.ITEM.getId(result.getItem())));
			}).toList();
			// Ceiling division with at least one page: 0 entries give 1 page, 37 give 2.
			int pages=Math.max(1,(filtered.size()+35)/36);
			// Clamped because filtering or removals can shrink the page count below the current
			// page.
			page=Math.clamp(page,0,pages-1);
			int from=page*36;
			visible=List.copyOf(filtered.subList(from,Math.min(from+36,filtered.size())));
			// Slots beyond the visible entries get EMPTY so icons from a longer previous page
			// don't linger.
			for(int i=0;i<36;i++){
				CraftingPattern pattern=i<visible.size()?Autocrafting.pattern(visible.get(i).item()):null;
				ItemStack icon=pattern==null?ItemStack.EMPTY:pattern.result();
				if(pattern!=null)
					icon.set(DataComponents.LORE,new ItemLore(List.of(Component.translatable("gui.renrovel.process."+pattern.kind()),Component.translatable("gui.renrovel.library.withdraw_hint"))));
				icons.setItem(i,icon);
			}
			integer(2,a==null?0:a.size());
			integer(4,filtered.size());
			integer(6,page);
			integer(8,pages);
			// The new revision tells the client the list changed and makes actions sent against
			// the old list fail.
			bump();
		}

		// The values below are rewritten on every refresh, forced or not, since they don't depend
		// on the archive revision.
		data.set(10,guide?1:0);
		data.set(11,layer);
		data.set(12,root.assembly());
		integer(13,(int)root.energy().stored());
		// 0 no archive, 3 online, 2 formed, 1 valid structure only, 4 otherwise.
		data.set(15,a==null?0:root.online()?3:root.formed()?2:root.validStructure()?1:4);
		data.set(16,filter);
		integer(46,root.getBlockPos().getX());integer(48,root.getBlockPos().getY());integer(50,root.getBlockPos().getZ());
		/**Controller facing, so the client can orient the structure layers.*/
		data.set(52,root.facing().get2DDataValue());
		// Blueprint of the selected layer: cell (x,z) lands at 20+z*5+x, so z=2, x=3 is slot 33.
		for(int z=0;z<5;z++)
			for(int x=0;x<5;x++)
				data.set(20+z*5+x,LibraryStructure.cellStatus(root,new LibraryLayout.Cell(x,layer,z,LibraryLayout.kind(x,layer,z))));
		/**Counts reachable assemblers that currently have pattern capacity available.*/
		int availableExecutors=0;
		for(BlockPos panel:QuantumItemNetwork.discover(level,root.getBlockPos()).receivers()){
			if(level.getBlockEntity(panel) instanceof AssemblerBlockEntity exec&&exec.patternsAvailable())
				availableExecutors++;
		}
		data.set(17,availableExecutors);
		// Read by broadcastChanges to throttle the next unforced rescan.
		lastScan=level.getGameTime();
	}

	/**Client-sent search text and item ids are bounded; out-of-range ids are dropped.*/
	public boolean search(Player player,String text,List<Integer> ids){
		if(!owner(player)||text.length()>64||ids.size()>8192)
			return false;
		query=text.strip().toLowerCase(Locale.ROOT);
		// Ids outside the item registry range are dropped, and Set.copyOf removes duplicates.
		names=Set.copyOf(ids.stream().filter(id->id>=0&&id<BuiltInRegistries.ITEM.size()).toList());
		page=0;
		refresh(true);
		super.broadcastChanges();
		return true;
	}

	/**
	 * Moves one item into the archive and shrinks the given stack in place, so callers pass the
	 * live slot or cursor stack; with no archive, an empty or non-pattern stack, or a negative id
	 * from insert, nothing changes.
	 */
	private boolean deposit(ItemStack stack){
		LibraryArchives.Archive a=archive();
		if(a==null||stack.isEmpty()||Autocrafting.pattern(stack)==null)
			return false;
		int id=a.insert(stack);
		if(id<0)
			return false;
		stack.shrink(1);
		return true;
	}

	/**Shift withdraw moves the chosen entry into the player's inventory; plain withdraw puts it on the cursor.*/
	public boolean action(Player player,int expected,int action,int arg){
		if(!owner(player)||action<0||action>FILTER)
			return false;
		// Refreshing first lets a changed archive bump the revision before the check, so requests
		// built on an outdated list fail.
		refresh(false);
		if(expected!=revision){
			super.broadcastChanges();
			return false;
		}

		boolean ok=false;
		switch(action){
			case PAGE->{
				if(arg==-1||arg==1){
					// Bounded by the synced page count, which is at least 1.
					page=Math.clamp(page+arg,0,Math.max(1,integer(8))-1);
					ok=true;
				}
			}
			case DEPOSIT->ok=deposit(getCarried());
			case DEPOSIT_ALL->{
				// Deposits at most one item from each of the 36 inventory slots per action.
				for(int i=0;i<36;i++)
					if(deposit(inventory.getItem(i)))
						ok=true;
				if(ok)
					inventory.setChanged();
			}
			case WITHDRAW->{
				if(!guide&&arg>=0&&arg<72){
					int index=arg%36;
					boolean shift=arg>=36;
					if(index<visible.size()){
						LibraryArchives.Stored entry=visible.get(index);
						LibraryArchives.Archive a=archive();
						// Locked entries are skipped, and the stored item must still equal the
						// snapshot, so an entry replaced since the page was built is not taken.
						if(a!=null&&!root.locked(entry.id())&&ItemStack.matches(a.item(entry.id()),entry.item())){
							ItemStack item=a.item(entry.id());
							// Plain withdraw needs an empty cursor; shift withdraw takes from the
							// archive only after inventory.add accepted the item.
							if(!shift&&getCarried().isEmpty()){
								ItemStack taken=a.take(entry.id());
								if(!taken.isEmpty()){
									setCarried(taken);
									ok=true;
								}
							}else if(shift&&inventory.add(item)){
								a.take(entry.id());
								ok=true;
							}
						}
					}
				}
			}
			case GUIDE->{
				guide=!guide;
				ok=true;
			}
			case LAYER->{
				if(arg==-1||arg==1){
					layer=Math.clamp(layer+arg,0,4);
					ok=true;
				}
			}
			case ASSEMBLE->ok=root.startAssembly();
			case FILTER->{
				// Cycles 0 to 4 and back to 0, restarting at the first page.
				filter=(filter+1)%5;
				page=0;
				ok=true;
			}
		}

		// Successful actions force a rebuild, which bumps the revision, and sync it at once.
		if(ok){
			refresh(true);
			super.broadcastChanges();
		}
		return ok;
	}

	@Override
	public void broadcastChanges(){
		/**Rescan at most every 10 ticks; the data slots carry the results to clients.*/
		if(root!=null&&(lastScan==Long.MIN_VALUE||root.getLevel().getGameTime()-lastScan>=10))
			refresh(false);
		super.broadcastChanges();
	}

	@Override
	public void clicked(int slotIndex,int button,ContainerInput type,Player player){
		// Indices 36 and up are the icon slots; vanilla click handling is skipped for them, and
		// withdrawing goes through action WITHDRAW instead.
		if(slotIndex>=36)
			return;
		super.clicked(slotIndex,button,type,player);
	}

	@Override
	public boolean canDragTo(Slot slot){return slot.index<36&&super.canDragTo(slot);}

	@Override
	public boolean canTakeItemForPickAll(ItemStack stack,Slot slot){return slot.index<36&&super.canTakeItemForPickAll(stack,slot);}

	@Override
	public ItemStack quickMoveStack(Player player,int index){
		// Only player slots can be shift-clicked, and shift-clicking deposits into the archive
		// instead of moving between slots.
		if(!owner(player)||index<0||index>=36)
			return ItemStack.EMPTY;
		ItemStack stack=slots.get(index).getItem();
		ItemStack before=stack.copy();
		if(!deposit(stack))
			return ItemStack.EMPTY;
		slots.get(index).setChanged();
		refresh(true);
		super.broadcastChanges();
		// Returning the pre-deposit copy makes vanilla shift-click call this again while the slot
		// still holds that item, so a stack goes in one item per call until it empties or deposit
		// fails.
		return before;
	}
}
