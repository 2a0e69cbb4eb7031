/*
 * Loads three tiers of storage-machine geometry from JSON, where each group carries a bone name,
 * module mask, temperature threshold, glow flag, pivot and vertices. extractRenderState snapshots
 * the tier, installed modules, temperature, formed and online flags, water, animation clocks and
 * facing. submit draws nothing for an unformed tier 3 and skips groups whose module, temperature,
 * water or power condition fails. It spins fan, scanner and pump bones about their pivots, tints
 * thermal groups by temperature and emits everything with the tier's texture.
 */
package pt.renrovel.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import pt.renrovel.RenroVel;
import pt.renrovel.block.QuantumStorageBlock;
import pt.renrovel.block.QuantumStorageBlockEntity;

public final class StorageRenderer implements BlockEntityRenderer<QuantumStorageBlockEntity,StorageRenderer.State>{
 public static final class State extends BlockEntityRenderState{int tier;int yaw;int mask;int temperature;boolean formed;boolean online;boolean water;boolean cooling;
  double clock;double fans;double worldClock;}
 /**
  * A mask of 0 always shows, a negative threshold means no temperature gate and no tint, and glow
  * draws at full brightness.
  */
 private record Mesh(String bone,int mask,int threshold,boolean glow,float[]pivot,float[]vertices){}
 private final List<List<Mesh>>tiers=new ArrayList<>();
 /**
  * Indexed by tier-1.
  */
 private static final Identifier[]TEXTURES={RenroVel.id("textures/block/quantum_resonator.png"),RenroVel.id("textures/block/industrial_storage.png"),RenroVel.id("textures/block/data_center.png")};
 /**
  * Reads storage_tier1.json to storage_tier3.json in order, and I/O or runtime errors such as a
  * missing field become IllegalStateException.
  */
 public StorageRenderer(BlockEntityRendererProvider.Context context){for(int tier=1;tier<=3;tier++){var loaded=new ArrayList<Mesh>();try(var reader=Minecraft.getInstance().getResourceManager()
   .getResourceOrThrow(RenroVel.id("geometry/storage_tier"+tier+".json")).openAsReader()){for(var element:JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("groups")){var group=element.getAsJsonObject();
     loaded.add(new Mesh(group.get("bone").getAsString(),group.get("mask").getAsInt(),group.get("temp").getAsInt(),group.get("glow").getAsBoolean(),
       values(group.getAsJsonArray("pivot")),values(group.getAsJsonArray("vertices"))));}}catch(IOException|RuntimeException error){throw new IllegalStateException("Unable to load storage geometry",error);}
   tiers.add(List.copyOf(loaded));}}
 private static float[]values(JsonArray array){float[]result=new float[array.size()];for(int i=0;i<result.length;i++)result[i]=array.get(i).getAsFloat();return result;}
 @Override public State createRenderState(){return new State();}
 @Override public void extractRenderState(QuantumStorageBlockEntity block,State state,float partial,Vec3 camera,ModelFeatureRenderer.CrumblingOverlay overlay){
  BlockEntityRenderer.super.extractRenderState(block,state,partial,camera,overlay);state.tier=block.tier();state.mask=block.moduleMask();state.temperature=block.temperature();state.formed=block.isStructureFormed();
  // water is true only when the tank holds exactly 1000.
  state.online=block.getBlockState().getValue(QuantumStorageBlock.ACTIVE);state.water=block.water()==1000;state.cooling=block.cooling();state.clock=block.clientAnimation(partial);state.fans=block.clientFanDegrees(partial);
  // worldClock is game time plus the partial tick and drives the thermal strobe apart from the
  // block's own animation clock.
  state.worldClock=block.getLevel().getGameTime()+partial;state.yaw=switch(block.getBlockState().getValue(QuantumStorageBlock.FACING)){case EAST->90;case SOUTH->180;case WEST->270;default->0;};}
 // Blends from cool to warm up to 400 and from warm to hot above, pulsing from 800 on
 private static int thermalColor(int temp,double clock){int[]from=temp<=400?new int[]{125,185,169}:new int[]{221,157,91};int[]to=temp<=400?new int[]{221,157,91}:new int[]{218,88,73};
  // At 300 the mix is 0.5 on the cool-to-warm ramp, giving red 125+96*0.5 = 173, and below 200 the
  // colour stays fully cool. From 800 up, brightness swings between 0.72 and 1.0 with a period of
  // 20 clock units.
  double mix=temp<=400?Math.clamp((temp-200)/200.0,0,1):Math.clamp((temp-400)/400.0,0,1);double strobe=temp>=800?0.72+0.28*(0.5+0.5*Math.sin(clock*Math.PI/10)):1;
  // Mix is clamped to 0..1 and strobe is at most 1, so each channel stays within 0 to 255.
  int red=(int)((from[0]+(to[0]-from[0])*mix)*strobe),green=(int)((from[1]+(to[1]-from[1])*mix)*strobe),blue=(int)((from[2]+(to[2]-from[2])*mix)*strobe);
  return 0xFF000000|red<<16|green<<8|blue;}
 @Override public void submit(State state,PoseStack pose,SubmitNodeCollector out,CameraRenderState camera){
  // An unformed tier 3 structure is skipped entirely, and the facing rotation is about the block
  // centre.
  if(state.tier==3&&!state.formed)return;pose.pushPose();pose.translate(.5,0,.5);pose.rotateDegrees(Axis.YP,-state.yaw);pose.translate(-.5,0,-.5);
  // Each group needs a module overlap, a temperature at or above its threshold, a full tank if it
  // is the water bone, and an online block if it is the power bone.
  for(var part:tiers.get(state.tier-1)){if(!((part.mask()==0||(part.mask()&state.mask)!=0)&&(part.threshold()<0||state.temperature>=part.threshold())
    &&(!part.bone().equals("water")||state.water)&&(!part.bone().equals("power")||state.online)))continue;
   // Translating to the pivot, rotating and translating back makes the animations turn about the
   // group's pivot.
   pose.pushPose();float[]pivot=part.pivot();pose.translate(pivot[0],pivot[1],pivot[2]);
   // Fans turn on Z by the fan angle, the scanner turns 4.5° per clock unit for a full turn every
   // 80, and the pump turns 9° per unit for a full turn every 40.
   if(part.bone().startsWith("fan_"))pose.rotateDegrees(Axis.ZP,(float)(state.fans%360));else if(part.bone().equals("scanner"))pose.rotateDegrees(Axis.YP,(float)((state.clock%80)*4.5));
   else if(part.bone().equals("pump"))pose.rotateDegrees(Axis.ZP,(float)((state.clock%40)*9));pose.translate(-pivot[0],-pivot[1],-pivot[2]);
   // Only thermal groups are tinted, and the rest keep white.
   int color=part.threshold()>=0?thermalColor(state.temperature,state.worldClock):0xFFFFFFFF,light=part.glow()?0xF000F0:state.lightCoords;float[]vertex=part.vertices();
   // Each vertex is 8 floats: position (3), uv (2), normal (3)
   out.submitCustomGeometry(pose,RenderTypes.entityCutout(TEXTURES[state.tier-1]),(matrix,buffer)->{for(int i=0;i<vertex.length;i+=8)
     buffer.addVertex(matrix,vertex[i],vertex[i+1],vertex[i+2]).setColor(color).setUv(vertex[i+3],vertex[i+4]).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
       .setNormal(matrix,vertex[i+5],vertex[i+6],vertex[i+7]);});pose.popPose();}pose.popPose();}
 /**
  * Keeps drawing even when the block itself is outside the view frustum.
  */
 @Override public boolean shouldRenderOffScreen(){return true;}
 /**
  * Not drawn beyond 64 blocks.
  */
 @Override public int getViewDistance(){return 64;}
}
