/*
 * Client screen for the stone machine's menu, laid out as a 300 by 232 panel. Nine profile buttons
 * in a 3 by 3 grid and an enable toggle send button ids to the server through
 * handleInventoryButtonClick. Everything shown, including selection, lock state, bars, status and
 * queued output, is read back from the menu's synced values, and update refreshes the buttons each
 * container tick. Tooltips are resolved by checking hover regions in a fixed order.
 */
package pt.renrovel.client;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import pt.renrovel.machine.UpgradeStats;
import pt.renrovel.stone.StoneMachines;
import pt.renrovel.stone.StoneMenu;
import pt.renrovel.stone.StoneProfile;

public final class StoneScreen extends LinkedMachineScreen<StoneMenu>{
 /**
  * choices is indexed by profile ordinal, so the grid holds at most nine profiles.
  */
 private final QuantumLinkButton[]choices=new QuantumLinkButton[9];private QuantumLinkButton enabled;
 private final CompactTooltips help=new CompactTooltips();
 public StoneScreen(StoneMenu menu,Inventory inventory,Component title){super(menu,inventory,title,300,232);}
 private Component tr(String key,Object... args){return Component.translatable("gui.renrovel.stone."+key,args);}
 /**
  * Sends the id to the server as a menu button click, and nothing happens when there is no game
  * mode.
  */
 private void action(int id){if(minecraft.gameMode!=null)minecraft.gameMode.handleInventoryButtonClick(menu.containerId,id);}
 /**
  * Column is ordinal%3 at 48 px and row is ordinal/3 at 29 px, so ordinal 4 sits at (+56, +69),
  * and clicking sends the profile's id, not its ordinal.
  */
 @Override protected void init(){super.init();for(var profile:StoneProfile.values())choices[profile.ordinal()]=addRenderableWidget(new QuantumLinkButton(leftPos+8+profile.ordinal()%3*48,
   topPos+40+profile.ordinal()/3*29,44,25,Component.empty(),()->action(profile.id())));
  // Button id 20 toggles the machine's enabled flag.
  enabled=addRenderableWidget(new QuantumLinkButton(leftPos+182,topPos+195,106,18,Component.empty(),()->action(20)));
  update();}
 /**
  * A choice is highlighted when it is the current profile or matches the queued profile id in
  * value 19, and it is clickable only if its tier does not exceed the machine's.
  */
 private void update(){for(var profile:StoneProfile.values()){var button=choices[profile.ordinal()];button.selected=profile==menu.profile()||menu.value(19)==profile.id();
   button.active=profile.tier<=menu.tier();}enabled.setMessage(tr("enabled."+menu.value(11)));enabled.selected=menu.value(11)!=0;}
 /**
  * Menu values change on the server, so the buttons are re-synced every tick.
  */
 @Override protected void containerTick(){super.containerTick();update();}
 @Override public void extractBackground(GuiGraphicsExtractor g,int mouseX,int mouseY,float partial){super.extractBackground(g,mouseX,mouseY,partial);
  int x=leftPos,y=topPos;MachinePanels.frame(g,"stone",x,y,300,232);
  // Energy fill is stored*284/capacity computed in long, with stored floored at 0 and capacity at
  // 1, so 500 of 1000 gives 142 px.
  g.fill(x+8,y+23,x+292,y+28,0xFF07151D);g.fill(x+8,y+23,x+8+(int)(Math.max(0,menu.stored())*284L/Math.max(1,menu.capacity())),y+28,0xFF46DCDF);
  g.fill(x+160,y+34,x+161,y+132,0xFF395C68);
  for(var slot:menu.slots){if(!slot.isActive())continue;int localX=x+slot.x,localY=y+slot.y;
   // Slot frames are coloured by index: 0 to 4, 5 to 7, then the rest.
   MachinePanels.slot(g,localX,localY,slot.index>=5&&slot.index<8?0xFFA58ACA:slot.index<5?0xFF47BBCB:0xFF4B7180);}
  // Water and lava are shown against 1000, and progress is value 6 over value 7, with the divisor
  // floored at 1.
  bar(g,x+174,y+48,10,34,menu.value(9),1000,0xFF429BE8);bar(g,x+202,y+48,10,34,menu.value(10),1000,0xFFFF9B3F);
  bar(g,x+170,y+85,108,4,menu.value(6),Math.max(1,menu.value(7)),0xFFB88BFF);}
 /**
  * Draws a 1 px border and a background, then fills inside a 1 px inset, bottom-up when taller
  * than wide and left-to-right otherwise, so 500 of 1000 in a 34-high bar fills 16 px.
  */
 private static void bar(GuiGraphicsExtractor g,int x,int y,int w,int h,int value,int maximum,int color){g.fill(x-1,y-1,x+w+1,y+h+1,0xFF456574);
  g.fill(x,y,x+w,y+h,0xFF071823);if(h>w){int fill=value*(h-2)/maximum;g.fill(x+1,y+h-1-fill,x+w-1,y+h-1,color);}
  else{int fill=value*(w-2)/maximum;g.fill(x+1,y+1,x+1+fill,y+h-1,color);}}
 @Override protected void extractLabels(GuiGraphicsExtractor g,int mouseX,int mouseY){ConsoleText.line(g,font,title,8,6,245,0xFFE0F5F7);
  g.text(font,menu.tier()==3?"III":menu.tier()==2?"II":"I",278,6,0xFFC6A0FF,false);ConsoleText.line(g,font,tr("select"),8,30,140,0xFF9CB8C8);
  ConsoleText.line(g,font,tr("water"),166,36,30,0xFF68C4F7);ConsoleText.line(g,font,tr("lava"),198,36,28,0xFFFFB47A);
  ConsoleText.line(g,font,tr("service"),232,36,60,0xFFB2C8CF);
  // The queued line appears only while value 19 holds a profile id above 0.
  if(menu.value(19)>0)ConsoleText.line(g,font,tr("queued",new ItemStack(StoneMachines.output(StoneProfile.from(menu.value(19)))).getHoverName()),8,129,145,0xFFBB9BE4);
  for(var profile:StoneProfile.values()){int localX=8+profile.ordinal()%3*48,localY=40+profile.ordinal()/3*29;
   // Locked choices show their required tier as III for tier 3 and II for anything else.
   g.fakeItem(new ItemStack(StoneMachines.output(profile)),localX+5,localY+4);if(profile.tier>menu.tier())g.text(font,profile.tier==3?"III":"II",localX+26,localY+10,0xFFA48988,false);}
  ConsoleText.line(g,font,new ItemStack(StoneMachines.output(menu.profile())).getHoverName(),170,94,115,0xFFAFE8E8);
  ConsoleText.line(g,font,tr("status."+menu.value(12)),170,126,122,menu.value(12)==1?0xFF60DED4:0xFFD2B7A2);
  ConsoleText.line(g,font,tr("modules"),184,139,100,0xFFBB9BE4);g.text(font,playerInventoryTitle,8,139,0xFFAAC3CC,false);
  ConsoleText.line(g,font,Component.literal(menu.stored()+" QF"),184,177,105,0xFF60DED4);}
 @Override protected void extractTooltip(GuiGraphicsExtractor g,int mx,int my){
  for(var profile:StoneProfile.values())if(choices[profile.ordinal()].isMouseOver(mx,my)){
   // Detail is chosen in order: locked if the tier is too high, then cycle_lock while a cycle is
   // running on another profile, else the recipe cost. Ticks are divided by 2 per tier above 1,
   // floored at 1 and passed through the upgrade value, then shown as seconds, so 100 ticks at
   // tier 2 give 50 ticks before upgrades.
   var stack=new ItemStack(StoneMachines.output(profile));var detail=profile.tier>menu.tier()?tr("locked",profile.tier):menu.value(6)>0&&profile!=menu.profile()?tr("cycle_lock"):tr("recipe",
     UpgradeStats.energy(profile.energy,menu.value(14)),String.format(Locale.ROOT,"%.2f",UpgradeStats.ticks(Math.max(1,profile.ticks/(1<<(menu.tier()-1))),menu.value(13))/20.0));
   // The first hovered choice wins and ends tooltip handling.
   help.show("material"+profile.id(),g,font,stack.getHoverName().copy().append(" · ").append(detail),detail,mx,my);return;}
  if(isHovering(168,44,50,39,mx,my)){help.show("sources",g,font,tr("sources_short"),tr("sources_hint"),mx,my);return;}
  if(isHovering(234,47,25,25,mx,my)){help.show("service",g,font,tr("service_short"),tr("sources_hint"),mx,my);return;}
  if(isHovering(8,21,284,9,mx,my)){g.setTooltipForNextFrame(font,tr("energy",menu.stored(),menu.capacity()),mx,my);return;}
  if(isHovering(182,136,109,11,mx,my)){help.show("modules",g,font,tr("modules"),tr("modules_hint"),mx,my);return;}
  // When nothing custom is hovered, the compact tooltip state is reset before the default tooltips
  // run.
  help.reset();super.extractTooltip(g,mx,my);}
}
