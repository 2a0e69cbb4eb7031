/*
 * Runs the server side of a crafting terminal menu, where a player drafts and encodes recipe
 * patterns, browses a recipe catalogue, picks patterns known to the crafting network, previews
 * material needs, and requests or cancels assembler jobs. Nearly all display goes through a
 * 50-slot preview container of display-only slots and an 84-entry data array. Numbers wider than
 * 16 bits are split into low and high halves, which the client joins back through value() and its
 * accessors. Client actions arrive through action() and recipeSearch(); each checks ownership,
 * changes server state, then rewrites the display through refresh() or refreshBrowser() before
 * broadcasting. Revision counters let stale list and browser actions be rejected, and
 * broadcastChanges() rescans the network at most every ten game ticks.
 */
package pt.renrovel.crafting;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;

import pt.renrovel.block.QuantumTerminalBlockEntity;
import pt.renrovel.network.TerminalNetwork;
import pt.renrovel.portable.PortableSession;
import pt.renrovel.portable.PortableTerminals;

public final class CraftingTerminalMenu extends AbstractContainerMenu {
    /**
     * Action codes for action(), except ENCODED_OUTPUT, BROWSER_FIRST and BROWSER_SIZE, which are
     * slot indices: the encoded-pattern output slot and the 18 browser slots that follow it. GHOST
     * also serves as the offset of the draft grid in the preview container.
     */
    public static final int GHOST=0,CLEAR=1,ENCODE=2,SELECT=3,PATTERN_PAGE=4,QUANTITY=5,REQUEST=6,CANCEL=7,JOB_PAGE=8,ENCODED_OUTPUT=68,TOGGLE_BROWSER=9,BROWSER_PAGE=10,BROWSER_SELECT=11,
            BROWSER_FIRST=69,BROWSER_SIZE=18,MATERIAL_PAGE=12,CATALOG_FILTER=13;

    private final PortableSession portable;
    /**
     * When true, the constructor registers the menu under the portable crafting menu type instead
     * of the block terminal's type.
     */
    private final boolean remote;
    public boolean remote() { return remote; }
    public PortableSession portableSession() { return portable; }
    /**
     * Encoder status codes, written to data slot 15 by updateEncoderStatus(); only ENCODER_READY
     * also raises the encode flag in slot 8.
     */
    public static final int EMPTY_GRID=0,NO_RECIPE=1,SPECIAL_RECIPE=2,MISSING_BLANK=3,TAKE_PATTERN=4,NO_POWER=5,NO_NETWORK=6,ENCODER_READY=7,NETWORK_OVERFLOW=8;
    private final QuantumTerminalBlockEntity terminal;
    private final Inventory inventory;
    /**
     * Display container layout: 0-8 is the draft grid, 9 the draft result, 11-19 a page of network
     * patterns, 20-28 a page of materials, 29-31 a page of jobs and 32-49 the recipe browser;
     * index 10 stays unused because the blank slot uses the media container.
     */
    private final SimpleContainer preview=new SimpleContainer(50);
    private final Container media;
    /**
     * Wide values take two entries, low half first: revision in 6-7, browser revision in 56-57,
     * energy cost in 62-63, seconds in 74-75 and the selected source position in 78-83.
     */
    private final SimpleContainerData data=new SimpleContainerData(84);
    /**
     * The catalogue is reloaded each time the browser opens; filteredRecipes applies the kind
     * filter and query, and visibleRecipes is the current page of up to 18 entries that
     * BROWSER_SELECT indexes into.
     */
    private List<CraftingCatalog.Entry> catalogue=List.of(), filteredRecipes=List.of(), visibleRecipes=List.of();
    private Set<Integer> recipeNameIds=Set.of();
    private String recipeQuery="";
    /**
     * recipeFilter cycles 0 to 4, where 0 shows every kind and 1 to 4 keep only crafting,
     * crushing, smelting or infusion.
     */
    private int recipePage,browserRevision,recipeFilter; private boolean browsing;
    /**
     * identities holds the change keys from the last refresh; the revision is bumped only when a
     * new scan produces a different list.
     */
    private CraftingNetwork.View view; private List<CraftingNetwork.PatternRef> patterns=List.of(); private List<JobRef> jobs=List.of(); private List<Object> identities=List.of();
    /**
     * selection indexes patterns, or is -1 for none. lastScan starts at Long.MIN_VALUE so the
     * first broadcastChanges() always rescans.
     */
    private int patternPage,jobPage,materialPage,selection=-1,quantity=1,revision; private CraftingPattern encoding; private int draftStatus=EMPTY_GRID; private long lastScan=Long.MIN_VALUE;

    public CraftingTerminalMenu(int id, Inventory inv){this(id,inv,null);}
    public CraftingTerminalMenu(int id, Inventory inv, QuantumTerminalBlockEntity t){this(id,inv,t,null,false);}
    public CraftingTerminalMenu(int id, Inventory inv, QuantumTerminalBlockEntity t, PortableSession portable, boolean remote){
        super(remote?PortableTerminals.CRAFT_MENU:Autocrafting.TERMINAL_MENU,id);
        this.portable=portable; this.remote=remote;
        // Without a block entity, a two-slot local container stands in for the encoder media so
        // that slot indices match on both sides.
        inventory=inv; terminal=t; media=t==null?new SimpleContainer(2):t.encoderMedia();
        // Lays the draft grid out as 3x3; for example n=4 lands at x=8+18=26, y=28+18=46.
        for(int n=0;n<9;n++)fake(GHOST+n,8+(n%3)*18,28+(n/3)*18);
        fake(9,80,46);
        // Slot 10 accepts only blank patterns and hides while the browser covers the encoder.
        addSlot(new Slot(media,0,110,46){public boolean mayPlace(ItemStack s){return s.is(Autocrafting.BLANK);} public boolean isActive(){return !browserOpen();}});
        for(int n=11;n<20;n++)fake(n,8+(n-11)*18,104);
        for(int n=20;n<29;n++)fake(n,198+((n-20)%3)*18,80+((n-20)/3)*18);
        for(int n=29;n<32;n++)fake(n,198,154+(n-29)*22);
        // Adds player slots 32-67: main inventory 32-58, then hotbar 59-67, as quickMoveStack()
        // expects.
        addStandardInventorySlots(inv,8,150);
        // Slot 68 only hands out encoded patterns; nothing can be placed in it.
        addSlot(new Slot(media,1,110,70){public boolean mayPlace(ItemStack s){return false;} public boolean isActive(){return !browserOpen();}});
        // Browser slots 69-86 show preview entries 32-49 and are active only while the browser is
        // open.
        for(int n=0;n<18;n++){addSlot(new Slot(preview,GHOST+32+n,8+(n%9)*18,58+(n/9)*18){
            public boolean mayPlace(ItemStack s){return false;}
            public boolean mayPickup(Player p){return false;}
            public boolean isFake(){return true;}
            public boolean isActive(){return browserOpen();}
        });}
        // refresh() returns at once on the client, where there is no terminal.
        addDataSlots(data); refresh();
    }

    private void fake(int n,int x,int y){addSlot(new Slot(preview,n,x,y){
        public boolean mayPlace(ItemStack s){return false;}
        public boolean mayPickup(Player p){return false;}
        public boolean isFake(){return true;}
        // Materials and jobs (preview 20 and up) stay visible over the browser; the grid, result
        // and pattern list hide behind it.
        public boolean isActive(){return n>=20||!browserOpen();}
    });}
    /**
     * Masks to 16 bits because each synced data entry holds only a 16-bit value.
     */
    public int value(int n){return data.get(n)&65535;}
    public boolean references(QuantumTerminalBlockEntity t){return terminal==t;}
    /**
     * Joins the two halves; bump() keeps the revision within 31 bits, so the result is never
     * negative.
     */
    public int revision(){return value(6)|(value(7)<<16);}
    /**
     * Slot 4 stores selection+1, so 0 means no selection and selected() returns -1.
     */
    public int selected(){return value(4)-1;}
    public int quantity(){return Math.max(1,value(5));}
    public int encodingStatus(){return value(15);}
    public boolean browserOpen(){return value(16)!=0;}
    public int browserRevision(){return value(56)|(value(57)<<16);}
    /**
     * Wraps at 31 bits like bump(); clients compare it against the expected value sent with
     * BROWSER_PAGE and BROWSER_SELECT.
     */
    private void bumpBrowser(){browserRevision=(browserRevision+1)&0x7FFFFFFF; data.set(56,browserRevision&65535); data.set(57,(browserRevision>>>16)&65535);}
    /**
     * Rejects senders that do not own the menu, calls while the browser is closed, queries over 64
     * characters and id lists over 8192 entries.
     */
    public boolean recipeSearch(Player p,String query,List<Integer> ids){if(!owner(p)||!browsing||query.length()>64||ids.size()>8192)return false;
        // Keeps only ids inside the item registry range and drops duplicates; a new search always
        // returns to page 0.
        recipeQuery=query.strip().toLowerCase(Locale.ROOT); var safe=new HashSet<Integer>(); for(var id:ids)if(id>=0&&id<BuiltInRegistries.ITEM.size())safe.add(id); recipeNameIds=Set.copyOf(safe); recipePage=0; refreshBrowser(); super.broadcastChanges(); return true;}
    /**
     * Keeps an entry if it passes the kind filter and if the query is empty or found in the recipe
     * id, result item key or lowercased result name, or if the result item's registry id is in
     * recipeNameIds.
     */
    private void refreshBrowser(){filteredRecipes=catalogue.stream().filter(e->recipeFilter==0||e.pattern().kind().equals(switch(recipeFilter){case 1->"crafting";case 2->"crushing";case 3->"smelting";default->"infusion";}))
        .filter(e->recipeQuery.isEmpty()||e.id().toString().contains(recipeQuery)||BuiltInRegistries.ITEM.getKey(e.pattern().result().getItem()).toString().contains(recipeQuery)
            ||e.pattern().result().getHoverName().getString().toLowerCase(Locale.ROOT).contains(recipeQuery)||recipeNameIds.contains(BuiltInRegistries.ITEM.getId(e.pattern().result().getItem()))).toList();
        // Uses 18 entries per page, rounded up, with at least one page; 37 entries give
        // (37+17)/18=3 pages, and a page past the end clamps to the last.
        int pages=Math.max(1,(filteredRecipes.size()+17)/18); recipePage=Math.clamp(recipePage,0,pages-1); int start=recipePage*18;
        visibleRecipes=List.copyOf(filteredRecipes.subList(start,Math.min(start+18,filteredRecipes.size())));
        for(int n=0;n<18;n++){var icon=n<visibleRecipes.size()?visibleRecipes.get(n).pattern().result():ItemStack.EMPTY;
            // Resolving uses the terminal's server level; entries that fail to resolve still get
            // the process line but no cost line.
            if(n<visibleRecipes.size()){var p=visibleRecipes.get(n).pattern();var r=p.resolve((ServerLevel)terminal.getLevel());var lore=new ArrayList<>(icon.getOrDefault(DataComponents.LORE,ItemLore.EMPTY).lines());
                lore.add(Component.translatable("gui.renrovel.process."+p.kind()));
                if(!p.kind().equals("crafting")){if(ProcessingRecipes.minimumTier(p)==3)lore.add(Component.translatable("gui.renrovel.process.requires_"+p.kind()+"_iii"));
                    // Processing entries show ticks*cost energy and seconds at 20 ticks each; for
                    // example 200 ticks at cost 4 gives 800 and "10.00".
                    r.ifPresent(op->lore.add(Component.translatable("gui.renrovel.process.reference_terms",op.ticks()*op.cost(),String.format(Locale.ROOT,"%.2f",op.ticks()/20D))));}
                else r.ifPresent(op->lore.add(Component.literal((op.ticks()*op.cost())+" QF · "+op.ticks()+" t")));
                icon.set(DataComponents.LORE,new ItemLore(lore));} preview.setItem(32+n,icon);}
        // Bumping the browser revision after every rewrite invalidates page or select actions
        // based on the previous listing.
        data.set(76,recipeFilter); data.set(16,browsing?1:0); data.set(17,recipePage); data.set(18,pages); data.set(19,filteredRecipes.size()); bumpBrowser();}
    /**
     * Ownership needs a server-side terminal that is still the block entity at its position, a
     * sender who is this menu's player with this menu open, and stillValid() passing.
     */
    private boolean owner(Player p){return terminal!=null&&terminal.getLevel() instanceof ServerLevel&&terminal.getLevel().getBlockEntity(terminal.getBlockPos())==terminal&&p==inventory.player&&p.containerMenu==this&&stillValid(p);} 
    /**
     * A block terminal defers to its own range check; portable menus ask the session, and a menu
     * without a terminal always counts as valid.
     */
    @Override public boolean stillValid(Player p){return terminal!=null&&portable==null?terminal.stillValid(p):terminal==null||portable.valid(p);}
    /**
     * ready() is true only when the terminal is online and the last network scan reported ready.
     */
    private boolean ready(){return terminal!=null&&terminal.isOnline()&&view!=null&&view.ready();}
    private void bump(){revision=(revision+1)&0x7FFFFFFF; data.set(6,revision&65535); data.set(7,(revision>>>16)&65535);}

    /**
     * No view is kept while the terminal is offline, so ready() and the pattern and job lists go
     * empty.
     */
    public void refresh(){if(terminal==null||!(terminal.getLevel() instanceof ServerLevel level))return;view=terminal.isOnline()?CraftingNetwork.inspect(level,terminal.getBlockPos()):null;
        var oldSelection=selection>=0&&selection<patterns.size()?patterns.get(selection):null;
        patterns=ready()?view.patterns():List.of();
        selection=-1;
        // Finds the previously selected pattern again by its machine, provider, slot and an
        // equivalent pattern, so a rescan that reorders the list does not move the selection.
        if(oldSelection!=null)for(int n=0;n<patterns.size();n++){var p=patterns.get(n);if(p.machine()==oldSelection.machine()&&p.provider()==oldSelection.provider()&&p.slot()==oldSelection.slot()&&p.pattern().same(oldSelection.pattern())){selection=n;break;}}
        // Falls back to the first pattern when the old one is gone.
        if(selection<0&&!patterns.isEmpty())selection=0;
        var allJobs=new ArrayList<JobRef>(); if(ready())for(var a:view.machines())for(var j:a.jobs())allJobs.add(new JobRef(a,j)); jobs=List.copyOf(allJobs);
        // Patterns show 9 per page and jobs 3, each rounded up with at least one page; page
        // positions clamp when the lists shrink.
        int pages=Math.max(1,(patterns.size()+8)/9),jpages=Math.max(1,(jobs.size()+2)/3); patternPage=Math.clamp(patternPage,0,pages-1); jobPage=Math.clamp(jobPage,0,jpages-1);
        // The first key carries page, selection and job page, so any of those changing also bumps
        // the revision, as do added, removed or reordered patterns and jobs.
        var keys=new ArrayList<Object>(); keys.add("p"+patternPage+"s"+selection+"j"+jobPage); for(var p:patterns)keys.add(new PatternIdentity(p.machine(),p.provider(),p.slot(),p.pattern())); for(var j:jobs)keys.add(new JobIdentity(j.machine,j.job.id));
        if(!identities.equals(keys)){identities=List.copyOf(keys);bump();}
        // Slot 0 is 0 when offline; online, view status 1 becomes 3, status 2 stays 2, and any
        // other status becomes 1.
        data.set(0,terminal.isOnline()?(view.status()==1?3:view.status()==2?2:1):0); data.set(1,ready()?view.machines().size():0); data.set(2,patternPage); data.set(3,pages); data.set(4,selection+1); data.set(5,quantity); data.set(11,jobPage); data.set(12,jpages);
        for(int n=0;n<9;n++){int at=patternPage*9+n; preview.setItem(11+n,at<patterns.size()?MachinePatternCatalogue.icon(patterns.get(at)):ItemStack.EMPTY);}
        CraftingNetwork.PatternRef selected=selection>=0?patterns.get(selection):null;
        data.set(77,selected==null?0:MachinePatternCatalogue.source(selected.machine(),selected.provider().patternPosition()));
        BlockPos source=selected==null?terminal.getBlockPos():selected.provider().patternPosition();
        // Splits each coordinate into halves; for x=-5 (0xFFFFFFFB) the low half is 0xFFFB and the
        // high half 0xFFFF, which join back to -5.
        for(int n=0;n<3;n++){int v=n==0?source.getX():n==1?source.getY():source.getZ();data.set(78+n*2,v&65535);data.set(79+n*2,v>>>16);} 
        data.set(14,selected==null?0:selected.machine().jobs().size());
        data.set(9,selected!=null&&selected.pattern().resolve(level).isPresent()?1:0);
        var plan=selected==null?null:CraftingPlan.preview(level,view,selected,quantity);
        // Materials show 9 per page; slot 10 counts the requirements that still have a missing
        // amount.
        var req=plan==null?List.<CraftingNetwork.Requirement>of():plan.raw(); int pagesOfMaterials=Math.max(1,(req.size()+8)/9); materialPage=Math.clamp(materialPage,0,pagesOfMaterials-1); int missing=(int)req.stream().filter(r->r.missing()>0).count(); data.set(10,missing);
        // Slot 60 holds 5 when there is no plan; otherwise it holds the plan status ordinal.
        data.set(60,plan==null?5:plan.status().ordinal()); int operations=plan==null?0:plan.plan().operations(); data.set(61,operations); int cost=plan==null?0:plan.plan().energyCost(level); data.set(62,cost&65535); data.set(63,(cost>>>16)&65535); data.set(64,materialPage); data.set(65,pagesOfMaterials); data.set(66,req.size());
        // Rounds time up to whole seconds: 41 ticks gives (41+19)/20=3.
        int seconds=plan==null?0:(plan.plan().timeTicks(level)+19)/20; data.set(74,seconds&65535); data.set(75,(seconds>>>16)&65535);
        for(int n=0;n<9;n++){int at=materialPage*9+n; var r=at<req.size()?req.get(at):null; preview.setItem(20+n,r==null?ItemStack.EMPTY:r.sample()); data.set(20+n*2,r==null?0:r.need()); data.set(21+n*2,r==null?0:r.available());}
        for(int n=0;n<3;n++){int at=jobPage*3+n; var ref=at<jobs.size()?jobs.get(at):null; var icon=ref==null?ItemStack.EMPTY:ref.job.pattern.result();
            if(ref!=null&&ref.job.currentStep()!=null){var step=ref.job.currentStep(); var lines=new ArrayList<>(icon.getOrDefault(DataComponents.LORE,ItemLore.EMPTY).lines());
                lines.add(Component.translatable("gui.renrovel.crafting.current_step",step.pattern().result().getHoverName())); lines.add(Component.translatable("gui.renrovel.crafting.pattern_at",step.pos().getX(),step.pos().getY(),step.pos().getZ())); icon.set(DataComponents.LORE,new ItemLore(lines));}
            // Each shown job takes five entries from 40: produced, requested, the machine status
            // only for the job at the head of its queue (7 for waiting jobs), a presence flag and
            // machine progress.
            preview.setItem(29+n,icon); int base=40+n*5; data.set(base,ref==null?0:ref.job.produced()); data.set(base+1,ref==null?0:ref.job.requested()); data.set(base+2,ref==null?0:ref.machine.jobs().getFirst()==ref.job?ref.machine.status():7); data.set(base+3,ref==null?0:1); data.set(base+4,ref==null?0:ref.machine.progress());
            data.set(68+n*2,ref==null?0:ref.job.operationsDone()); data.set(69+n*2,ref==null?0:ref.job.operationsTotal());}
        updateEncoderStatus(); lastScan=level.getGameTime();}

    /**
     * CATALOG_FILTER and MATERIAL_PAGE skip revision checks; browser paging and selection need the
     * browser open and the current browser revision.
     */
    public boolean action(Player p,int expected,int action,int v){if(!owner(p)||action<0||action>13)return false;if(action==CATALOG_FILTER){if(!browsing)return false;recipeFilter=(recipeFilter+1)%5;recipePage=0;refreshBrowser();super.broadcastChanges();return true;}if(action==MATERIAL_PAGE&&(v==-1||v==1)){materialPage=Math.clamp(materialPage+v,0,Math.max(1,value(65))-1);refresh();super.broadcastChanges();return true;}if(action>=TOGGLE_BROWSER){if(action==TOGGLE_BROWSER){browsing=!browsing;if(browsing){catalogue=CraftingCatalog.list((ServerLevel)terminal.getLevel());recipePage=0;}refreshBrowser();super.broadcastChanges();return true;}if(!browsing||expected!=browserRevision)return false;if(action==BROWSER_PAGE&&(v==-1||v==1)){recipePage+=v;refreshBrowser();super.broadcastChanges();return true;}
        // Ingredient choice sees everything in the storage network plus the player's 36 main and
        // hotbar slots.
        if(action!=BROWSER_SELECT||v<0||v>=visibleRecipes.size())return false;var level=(ServerLevel)terminal.getLevel();var entry=visibleRecipes.get(v);var available=new ArrayList<ItemStack>();var storageView=TerminalNetwork.inspect(level,terminal.getBlockPos());for(var e:storageView.entries())available.add(e.stack());for(int n=0;n<36;n++)available.add(inventory.getItem(n));
        var chosen=entry.pattern().kind().equals("crafting")?level.getServer().getRecipeManager().byKey(ResourceKey.create(Registries.RECIPE,entry.id())).flatMap(r->CraftingCatalog.template(level,r,available)):ProcessingRecipes.select(level,entry.pattern(),available);
        // If no variant can be built, the catalogue is reloaded and the action fails. Otherwise
        // the chosen pattern fills the draft grid and result, and the browser closes.
        if(chosen.isEmpty()){catalogue=CraftingCatalog.list(level);refreshBrowser();super.broadcastChanges();return false;}encoding=chosen.get();draftStatus=ENCODER_READY;var samples=encoding.samples();for(int n=0;n<9;n++)preview.setItem(n,samples.get(n));preview.setItem(9,encoding.result());browsing=false;data.set(16,0);bumpBrowser();refresh();super.broadcastChanges();return true;}boolean ok=false; boolean versioned=action==SELECT||action==PATTERN_PAGE||action==REQUEST||action==CANCEL||action==JOB_PAGE;
        // The revision is checked again after refresh(), because a rescan can itself bump it when
        // the network changed since the client last saw it.
        if(versioned&&expected!=revision){broadcastChanges();return false;} refresh(); if(versioned&&expected!=revision){super.broadcastChanges();return false;}
        // v 0-8 places one item of the carried stack into that grid cell; v 9-17 clears cell v-9.
        switch(action){case GHOST->{if(v<0||v>=18)break;int at=v%9;var s=v>=9?ItemStack.EMPTY:getCarried();preview.setItem(at,s.isEmpty()?ItemStack.EMPTY:s.copyWithCount(1));updateEncoding();ok=true;}
            case CLEAR->{for(int n=0;n<9;n++)preview.setItem(n,ItemStack.EMPTY);updateEncoding();ok=true;}
            // Encoding needs a ready network, a resolvable draft, a blank in slot 10 and an empty
            // output slot; it then consumes exactly one blank.
            case ENCODE->{if(ready()&&encoding!=null&&media.getItem(0).is(Autocrafting.BLANK)&&media.getItem(1).isEmpty()&&encoding.resolve((ServerLevel)terminal.getLevel()).isPresent()){media.setItem(1,Autocrafting.encoded(encoding));media.removeItem(0,1);ok=true;}}
            case SELECT->{int at=patternPage*9+v;if(v>=0&&v<9&&at<patterns.size()){selection=at;materialPage=0;ok=true;}}
            // Moving a page also selects that page's first pattern and resets the materials page.
            case PATTERN_PAGE->{if(v!=-1&&v!=1)break;patternPage=Math.clamp(patternPage+v,0,value(3)-1);selection=patterns.isEmpty()?-1:patternPage*9;materialPage=0;ok=true;}
            case QUANTITY->{if(v>=1&&v<=4096){quantity=v;ok=true;}}
            // A request also stores its amount as the preview quantity; success is whatever the
            // machine's queue reports.
            case REQUEST->{if(ready()&&v>=1&&v<=4096&&selection>=0){var ref=patterns.get(selection);quantity=v;ok=ref.machine().enqueueFrom(ref,v);}}
            case CANCEL->{int at=jobPage*3+v;if(v>=0&&v<3&&at<jobs.size()){var ref=jobs.get(at);ok=ref.machine.cancel(ref.job.id);}}
            case JOB_PAGE->{if(v!=-1&&v!=1)break;jobPage=Math.clamp(jobPage+v,0,value(12)-1);ok=true;}
            default->{}}
        // Only successful list actions bump the revision, so a second click sent against the old
        // lists is refused.
        if(ok&&versioned)bump(); refresh(); super.broadcastChanges(); return ok;}

    /**
     * A crafting encoding is tried first, then processing. If neither fits but a vanilla crafting
     * recipe matches the grid, an unsupported match is reported as SPECIAL_RECIPE rather than
     * NO_RECIPE.
     */
    private void updateEncoding(){var grid=new ArrayList<ItemStack>();for(int n=0;n<9;n++)grid.add(preview.getItem(n));var level=(ServerLevel)terminal.getLevel();encoding=CraftingPattern.encode(level,grid).or(()->ProcessingRecipes.encode(level,grid)).orElse(null);if(grid.stream().allMatch(ItemStack::isEmpty))draftStatus=EMPTY_GRID;else if(encoding!=null)draftStatus=ENCODER_READY;else{var r=level.getServer().getRecipeManager().getRecipeFor(RecipeType.CRAFTING,CraftingInput.of(3,3,grid),level);draftStatus=r.isPresent()&&!CraftingPattern.supported(r.get().value())?SPECIAL_RECIPE:NO_RECIPE;}
        preview.setItem(9,encoding==null?ItemStack.EMPTY:encoding.result());}
    /**
     * An occupied output always wins with TAKE_PATTERN; a ready draft is then downgraded by power,
     * a view status of 2, network readiness and a missing blank, in that order.
     */
    private void updateEncoderStatus(){int state=draftStatus;if(!media.getItem(1).isEmpty())state=TAKE_PATTERN;else if(state==ENCODER_READY){if(!terminal.isOnline())state=NO_POWER;else if(view!=null&&view.status()==2)state=NETWORK_OVERFLOW;else if(!ready())state=NO_NETWORK;else if(!media.getItem(1).isEmpty())state=TAKE_PATTERN;else if(!media.getItem(0).is(Autocrafting.BLANK))state=MISSING_BLANK;}data.set(15,state);data.set(8,state==ENCODER_READY?1:0);}    
    /**
     * Button 0 leaves for storage: a portable session opens its storage view, while a block
     * terminal reopens its own menu.
     */
    public boolean clickMenuButton(Player p,int b){if(b==0&&owner(p)){if(portable!=null)portable.openStorage(p);else p.openMenu(terminal);return true;}return false;}    

    /**
     * Rescans the network only when 10 or more game ticks have passed since the last scan. Action
     * handlers call super.broadcastChanges() after their own refresh to avoid scanning twice.
     */
    @Override public void broadcastChanges(){if(terminal!=null&&terminal.getLevel()!=null){if(lastScan==Long.MIN_VALUE||terminal.getLevel().getGameTime()-lastScan>=10)refresh();updateEncoderStatus();}super.broadcastChanges();}
    // Display-only slots: the preview grid, pattern list, materials and jobs (not the blank slot), plus the recipe browser.
    private boolean fake(int n){return n>=0&&n<32&&n!=10||n>=BROWSER_FIRST&&n<BROWSER_FIRST+BROWSER_SIZE;}
    /**
     * Clicks on display slots are dropped, and a portable session may veto any other click.
     */
    @Override public void clicked(int n,int b,ContainerInput type,Player p){if(fake(n)||portable!=null&&portable.blocks(this,n,b,type,p))return;super.clicked(n,b,type,p);}
    /**
     * Items a portable session protects are kept out of drag and collect-all gestures.
     */
    @Override public boolean canDragTo(Slot s){return!fake(s.index)&&(portable==null||!portable.protects(s.getItem()))&&super.canDragTo(s);}
    @Override public boolean canTakeItemForPickAll(ItemStack s,Slot slot){return!fake(slot.index)&&(portable==null||!portable.protects(slot.getItem()))&&super.canTakeItemForPickAll(s,slot);}
    /**
     * Blanks and encoded patterns go to the player inventory, filling from the hotbar end; other
     * blanks go into slot 10; remaining items move between main inventory and hotbar. It returns
     * the stack as it was before the move, or empty when nothing moved.
     */
    @Override public ItemStack quickMoveStack(Player p,int n){if(n<0||n>=slots.size()||fake(n)||portable!=null&&portable.blocks(this,n,0,ContainerInput.QUICK_MOVE,p))return ItemStack.EMPTY;var slot=slots.get(n);if(!slot.hasItem()||!slot.mayPickup(p))return ItemStack.EMPTY;var s=slot.getItem();var before=s.copy();boolean moved=n==10||n==ENCODED_OUTPUT?moveItemStackTo(s,32,68,true):s.is(Autocrafting.BLANK)?moveItemStackTo(s,10,11,false):moveItemStackTo(s,n<59?59:32,n<59?ENCODED_OUTPUT:59,false);if(!moved)return ItemStack.EMPTY;if(s.isEmpty())slot.setByPlayer(ItemStack.EMPTY);else slot.setChanged();slot.onTake(p,s);return before;}

    /**
     * JobRef pairs a queued job with the assembler that owns it, so cancel and status reads reach
     * the right machine.
     */
    private record JobRef(AssemblerBlockEntity machine,AssemblerBlockEntity.Job job){}
    /**
     * PatternIdentity and JobIdentity are compared by record equality when refresh() decides
     * whether to bump the revision.
     */
    private record PatternIdentity(AssemblerBlockEntity machine,PatternProvider provider,int slot,CraftingPattern pattern){}
    private record JobIdentity(AssemblerBlockEntity machine,long id){}
}
