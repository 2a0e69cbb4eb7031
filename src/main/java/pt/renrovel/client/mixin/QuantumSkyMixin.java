/*
 * Hooks two points of the vanilla sky renderer. Extraction is hooked at RETURN, so
 * QuantumDimensionSky sees the sky state after vanilla has filled it and can change those values.
 * Rendering is hooked at HEAD, so QuantumDimensionSky can draw before vanilla does.
 */
package pt.renrovel.client.mixin;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SkyRenderer;
import net.minecraft.client.renderer.state.level.SkyRenderState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import pt.renrovel.client.QuantumDimensionSky;

/**
 * Hands sky state extraction and rendering to QuantumDimensionSky, skipping vanilla rendering when it draws the sky.
 */
@Mixin(SkyRenderer.class)
public abstract class QuantumSkyMixin {
    /**
     * The renderer's own target, passed on so the replacement sky draws into the same target
     * vanilla would use.
     */
    @Shadow
    @Final
    private RenderTarget renderTarget;

    @Inject(method = "extractRenderState", at = @At("RETURN"))
    private void quantumExtract(ClientLevel level, float partialTick, Camera camera, SkyRenderState state, CallbackInfo callback) {
        QuantumDimensionSky.extract(level, partialTick, camera, state);
    }

    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void quantumRender(GpuBufferSlice fog, SkyRenderState state, CallbackInfo callback) {
        // A true result means the sky was already drawn, so vanilla rendering is cancelled; false
        // lets vanilla draw as usual.
        if (QuantumDimensionSky.render(fog, state, renderTarget)) {
            callback.cancel();
        }
    }
}
