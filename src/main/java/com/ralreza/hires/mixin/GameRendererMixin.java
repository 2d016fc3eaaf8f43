/*
 * Drives capture state from the frame loop. At the start of extraction it cancels any capture if
 * no level is loaded, applies a pending resize-back, and starts a requested capture. The
 * render-context tracker is set to CAPTURE around extraction and rendering, and back to NATIVE
 * when each returns. The capture advances once per frame, from render's return normally or from
 * renderLevel's return when star trails are on.
 */
package com.ralreza.hires.mixin;

import com.ralreza.hires.HiResModClient;
import com.ralreza.hires.render.HighResFramebuffer;
import com.ralreza.hires.render.IrisCompat;
import com.ralreza.hires.render.RenderContextTracker;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.joml.Matrix4fc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
public class GameRendererMixin {
    @Inject(method = "extract", at = @At("HEAD"))
    private void onExtractHead(DeltaTracker deltaTracker, boolean tick, CallbackInfo ci) {
        Minecraft client = Minecraft.getInstance();
        // With no level there is nothing to capture: drop the request, and abort a running capture
        // at once instead of waiting for a frame step.
        if (client.level == null) {
            HighResFramebuffer.captureRequested = false;
            if (HighResFramebuffer.isCapturing) {
                HighResFramebuffer.isCancelled = true;
                HighResFramebuffer.resizeBack(); // Instant cancel
            }
            return;
        }

        // Resize-back can be requested off the render thread, as the Escape key handler does,
        // through this flag, and is carried out here.
        if (HighResFramebuffer.needsResizeBack) {
            HighResFramebuffer.resizeBack();
        }

        if (HighResFramebuffer.captureRequested) {
            HighResFramebuffer.beginCapture();
        }

        // Set context during entire extraction phase so extraction-phase render states stay clean during captures
        if (HighResFramebuffer.isCapturing) {
            RenderContextTracker.set(RenderContextTracker.Context.CAPTURE);
        }
    }

    @Inject(method = "extract", at = @At("RETURN"))
    private void onExtractReturn(DeltaTracker deltaTracker, boolean tick, CallbackInfo ci) {
        // Reset on every return, whether or not the head hook switched to CAPTURE.
        RenderContextTracker.set(RenderContextTracker.Context.NATIVE);
    }

    @Inject(method = "render", at = @At("HEAD"))
    private void onRenderHead(DeltaTracker deltaTracker, boolean tick, CallbackInfo ci) {
        // Set thread-local context so upstream features can detect if they're rendering a capture
        if (HighResFramebuffer.isCapturing) {
            RenderContextTracker.set(RenderContextTracker.Context.CAPTURE);
        }

        Minecraft client = Minecraft.getInstance();

        // Same no-level cancel as in extraction, also applied at render time.
        if (client.level == null) {
            HighResFramebuffer.captureRequested = false;
            if (HighResFramebuffer.isCapturing) {
                HighResFramebuffer.isCancelled = true;
                HighResFramebuffer.resizeBack(); // Instant cancel
            }
        }
    }

    @Inject(method = "render", at = @At("RETURN"))
    private void onRenderReturn(DeltaTracker deltaTracker, boolean tick, CallbackInfo ci) {
        RenderContextTracker.set(RenderContextTracker.Context.NATIVE);

        // Only step capture here if we are NOT doing star trails (starTrails steps inside renderLevel!)
        if (HighResFramebuffer.isCapturing && !HiResModClient.config.starTrails) {
            HighResFramebuffer.stepCapture();
        }
    }

    @Inject(method = "renderLevel", at = @At("RETURN"))
    private void onRenderLevelReturn(DeltaTracker deltaTracker, CallbackInfo ci) {
        // The starTrails flag splits stepping between this hook and render's return, so each frame
        // steps the capture exactly once.
        if (HighResFramebuffer.isCapturing && HiResModClient.config.starTrails) {
            HighResFramebuffer.stepCapture();
        }
    }

    @Inject(method = "renderItemInHand", at = @At("HEAD"), cancellable = true)
    private void onRenderItemInHand(CameraRenderState cameraRenderState, float tickDelta, Matrix4fc ignored, CallbackInfo ci) {
        // Hides the held item during captures that hide the HUD, but leaves it to the shader pack
        // when one is in use.
        if (HighResFramebuffer.isCapturing && HiResModClient.config.hideHud && !IrisCompat.isShaderPackInUse()) {
            ci.cancel();
        }
    }
}
