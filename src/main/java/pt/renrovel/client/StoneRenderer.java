/*
 * Loads three tiers of stone-machine geometry from JSON once, at construction, then draws the
 * machine each frame from a snapshot of its block entity. extractRenderState copies the tier,
 * facing, animation clock, fluid amounts, active flag and profile into a State. submit rotates the
 * whole model to the facing and walks that tier's meshes. Along the way it hides meshes that the
 * fluid amounts rule out, animates the fluid, press, stone and output parts, and emits each mesh's
 * vertices with a texture chosen by its bone name.
 */
package pt.renrovel.client;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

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
import pt.renrovel.stone.StoneBlock;
import pt.renrovel.stone.StoneBlockEntity;
import pt.renrovel.stone.StoneProfile;

public final class StoneRenderer implements BlockEntityRenderer<StoneBlockEntity,StoneRenderer.State>{
 /**
  * water and lava are amounts on a 0 to 1000 scale, compared against 1000 in submit, and yaw is in
  * degrees.
  */
 public static final class State extends BlockEntityRenderState{int tier;int yaw;int water;int lava;double clock;boolean active;StoneProfile profile;}
 private record Mesh(String bone,float[] vertices){}
 /**
  * Index 0 of tiers holds tier 1, so submit looks up state.tier-1, and METAL textures every bone
  * that is not water, lava, stone or output_.
  */
 private final List<List<Mesh>>tiers=new ArrayList<>();private static final Identifier METAL=RenroVel.id("textures/block/quantum_nexus.png");
 /**
  * Reads geometry/stone_tier1.json to stone_tier3.json in order, and any read or parse failure
  * becomes an IllegalStateException, so the renderer cannot be built without all three files.
  */
 public StoneRenderer(BlockEntityRendererProvider.Context c){for(int tier=1;tier<=3;tier++){var loaded=new ArrayList<Mesh>();try(var reader=Minecraft.getInstance().getResourceManager()
   .getResourceOrThrow(RenroVel.id("geometry/stone_tier"+tier+".json")).openAsReader()){var groups=JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("groups");
   // Each group's vertices array is copied into a float array that submit reads in steps of 8.
   for(var element:groups){var group=element.getAsJsonObject();var points=group.getAsJsonArray("vertices");var data=new float[points.size()];for(int i=0;i<points.size();i++)data[i]=points.get(i).getAsFloat();
     loaded.add(new Mesh(group.get("bone").getAsString(),data));}}catch(Exception error){throw new IllegalStateException("Open stone geometry unavailable",error);}
   tiers.add(List.copyOf(loaded));}}
 @Override public State createRenderState(){return new State();}
 @Override public void extractRenderState(StoneBlockEntity block,State state,float partial,Vec3 camera,ModelFeatureRenderer.CrumblingOverlay overlay){
  BlockEntityRenderer.super.extractRenderState(block,state,partial,camera,overlay);state.tier=block.getBlockState().getValue(StoneBlock.TIER);
  // Facing maps to a yaw in degrees, with NORTH and any other value giving 0.
  state.yaw=switch(block.getBlockState().getValue(StoneBlock.FACING)){case EAST->90;case SOUTH->180;case WEST->270;default->0;};state.clock=block.animation(partial);
  state.water=block.water();state.lava=block.lava();state.active=block.getBlockState().getValue(StoneBlock.ACTIVE);state.profile=block.profile();}
 @Override public void submit(State state,PoseStack pose,SubmitNodeCollector out,CameraRenderState camera){
  // Rotation is about the block centre in XZ, and cycle is the clock's position in a 20-unit
  // period, so a clock of 27.5 gives 7.5/20 = 0.375.
  pose.pushPose();pose.translate(.5,0,.5);pose.rotateDegrees(Axis.YP,-state.yaw);pose.translate(-.5,0,-.5);var cycle=state.clock%20/20.0;
  // Bones named output_ count as stone, sharing its visibility rule and texture.
  for(var part:tiers.get(state.tier-1)){var name=part.bone();boolean water=name.equals("water"),lava=name.equals("lava"),stone=name.equals("stone")||name.startsWith("output_");
   // Because && binds tighter than ||, water hides only at 0 water, lava only at 0 lava, and stone
   // or output parts only while either fluid is below 1000.
   if(water&&state.water==0||lava&&state.lava==0||stone&&(state.water<1000||state.lava<1000))continue;
   // Fluid surfaces sink by up to 2/16 of a block as the amount drops, so 500 water gives
   // -(1-0.5)*2/16 = -1/16.
   pose.pushPose();if(water||lava)pose.translate(0,-(1-(water?state.water:state.lava)/1000.0)*2.0/16,0);
   // The press dips by sin² of cycle·π, reaching its full 1.4/16 at cycle 0.5 and returning to
   // rest at 0 and 1.
   if(name.equals("press")&&state.active)pose.translate(0,-Math.pow(Math.sin(cycle*Math.PI),2)*1.4/16,0);
   // While active, the stone grows from 0.4 to 1.0 scale over a cycle, scaled about (.5,.26,.5) so
   // it grows in place rather than from the corner.
   if(name.equals("stone")&&state.active){float scale=(float)(.4+.6*cycle);pose.translate(.5,.26,.5);pose.scale(scale,scale,scale);pose.translate(-.5,-.26,-.5);}
   // Output parts slide toward -Z by up to 2/16 per cycle.
   if(name.startsWith("output_")&&state.active)pose.translate(0,0,-cycle*2.0/16);
   // Stone uses the vanilla texture named by profile.item, and fluid textures are sampled one
   // frame at a time: water at clock 45 gives frame 22, so v becomes (v+22)/32.
   Identifier texture=water?Identifier.withDefaultNamespace("textures/block/water_still.png"):lava?Identifier.withDefaultNamespace("textures/block/lava_still.png")
     :stone?Identifier.withDefaultNamespace("textures/block/"+state.profile.item+".png"):METAL;
   // Fluid textures are vertical strips of animation frames
   int frames=water?32:lava?20:1;int frame=(water||lava)?(int)(state.clock/2)%frames:0;int color=water?0xFF54AAFF:0xFFFFFFFF;
   // Lava is drawn at full brightness regardless of world light.
   int light=lava?0xF000F0:state.lightCoords;float[] vertex=part.vertices();
   // Each vertex is 8 floats: position (3), uv (2), normal (3)
   out.submitCustomGeometry(pose,RenderTypes.entityCutout(texture),(matrix,buffer)->{for(int i=0;i<vertex.length;i+=8)
     buffer.addVertex(matrix,vertex[i],vertex[i+1],vertex[i+2]).setColor(color).setUv(vertex[i+3],(vertex[i+4]+frame)/frames)
       .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(matrix,vertex[i+5],vertex[i+6],vertex[i+7]);});
   // The inner pop undoes each part's animation so it does not carry into the next part, and the
   // outer pop undoes the facing rotation.
   pose.popPose();}pose.popPose();}
 /**
  * Not drawn beyond 48 blocks.
  */
 @Override public int getViewDistance(){return 48;}
}
