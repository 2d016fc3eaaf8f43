package com.ralreza.hires.mixin;

import com.ralreza.hires.HiResModClient;
import com.ralreza.hires.render.HighResFramebuffer;

import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks the end of vanilla LevelRenderer.render() during capture sessions to
 * trigger the depth map capture when it is due.
 */
@Mixin(LevelRenderer.class)
public class LevelRendererMixin {

    /**
     * Runs as render() returns, so the depth buffer read here holds this frame's finished depth.
     */
    @Inject(method = "render", at = @At("RETURN"))
    private void onRenderReturn(CallbackInfo ci) {
        if (!HighResFramebuffer.isCapturing) return;

        // Star trails capture depth on request; otherwise once per session after the settle frames
        boolean isStarTrails = HiResModClient.config.starTrails;
        boolean isSettled = HighResFramebuffer.frameCounter >= HiResModClient.config.settleFrames;

        if (HiResModClient.config.exportDepthMap) {
            if (isStarTrails) {
                if (HighResFramebuffer.shouldCaptureDepthNow) {
                    // The flag is cleared before capturing, so one request gives at most one
                    // capture, even if the capture throws.
                    HighResFramebuffer.shouldCaptureDepthNow = false;
                    HighResFramebuffer.captureDepthMapNow();
                }
            } else {
                // Outside star trails, depth is taken once the frame counter reaches settleFrames,
                // only on HDR step 0, and the session flag keeps it to one capture.
                if (isSettled && HighResFramebuffer.hdrStep == 0 && !HighResFramebuffer.hasCapturedDepthThisSession) {
                    HighResFramebuffer.hasCapturedDepthThisSession = true;
                    HighResFramebuffer.captureDepthMapNow();
                }
            }
        }
    }
}
