/*
 * Adds the capture progress overlay when HighResFramebuffer says one should show. Coordinates are
 * GUI-scaled, and the pose is translated to screen centre so the panel, bar and text use fixed
 * offsets around 0,0. The push/pop pair keeps that translation from leaking into later drawing.
 * Star-trail captures show frames done out of the active total plus an ETA; other captures show
 * settle-frame progress.
 */
package com.ralreza.hires.mixin;

import com.llamalad7.mixinextras.sugar.Local;
import com.ralreza.hires.HiResModClient;
import com.ralreza.hires.render.HighResFramebuffer;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.joml.Matrix3x2fStack;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Gui.class)
public class GuiMixin {

    /**
     * Draws the capture progress overlay (dimmed screen with a centered progress panel)
     * after the rest of the HUD has been extracted.
     */
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void onExtractRenderState(DeltaTracker deltaTracker, boolean renderHud, boolean renderUi, CallbackInfo ci, @Local GuiGraphicsExtractor extractor) {
        if (!HighResFramebuffer.shouldRenderProgressBar()) return;
        Minecraft client = Minecraft.getInstance();
        // Bails out quietly if the window or font is not ready yet, instead of drawing a partial
        // overlay.
        if (client == null || client.getWindow() == null || client.font == null) return;
        if (extractor == null) return;

        int width = client.getWindow().getGuiScaledWidth();
        int height = client.getWindow().getGuiScaledHeight();
        int centerX = width / 2;
        int centerY = height / 2;

        try {
            extractor.blurBeforeThisStratum();
        } catch (IllegalStateException ignored) {
            // Blur not available here -- skip it, keep the solid dim below.
        }

        // Moves to a new stratum after the blur request so the dim fill and panel sit in their own
        // layer.
        extractor.nextStratum();
        // An alpha of 0x55 (85 of 255) dims the screen to about a third.
        extractor.fill(0, 0, width, height, 0x55000000);
        Matrix3x2fStack pose = extractor.pose();
        pose.pushMatrix();

        pose.translate(centerX, centerY);

        if (HiResModClient.config.starTrails) {
            extractor.fill(-120, -45, 120, 45, 0xDD111827);
            extractor.outline(-120, -45, 240, 90, 0xFFA855F7);

            // The counter is zero-based, so adding 1 shows the frame in progress; for example,
            // counter 9 of 100 frames gives 0.1 and a 20-pixel bar.
            float pct = (float) (HighResFramebuffer.starTrailFrameCounter + 1) / HighResFramebuffer.activeStarTrailFrames;
            int progressWidth = (int) (200 * pct);
            // Clamped so the fill never runs past its 200-pixel track, which spans -100 to 100.
            if (progressWidth > 200) progressWidth = 200;

            extractor.fill(-100, 22, 100, 30, 0xFF1F2937);
            extractor.outline(-101, 21, 202, 10, 0xFF4B5563);
            extractor.fill(-100, 22, -100 + progressWidth, 30, 0xFFA855F7);

            extractor.centeredText(client.font, "Capturing Star Trails...", 0, -30, 0xFFFFFFFF);
            String status = (HighResFramebuffer.starTrailFrameCounter + 1) + " / " + HighResFramebuffer.activeStarTrailFrames + " frames";
            extractor.centeredText(client.font, status, 0, -12, 0xFFD1D5DB);
            String eta = HighResFramebuffer.getFormattedETA();
            extractor.centeredText(client.font, eta, 0, 6, 0xFF9CA3AF);
        } else {
            extractor.fill(-120, -35, 120, 35, 0xDD111827);
            extractor.outline(-120, -35, 240, 70, 0xFFA855F7);

            // Math.max(1, ...) avoids dividing by zero when settleFrames is 0; for example, 15 of
            // 30 settle frames fills 100 pixels.
            float pct = (float) HighResFramebuffer.frameCounter / Math.max(1, HiResModClient.config.settleFrames);
            int progressWidth = (int) (200 * pct);
            if (progressWidth > 200) progressWidth = 200;

            extractor.fill(-100, 12, 100, 20, 0xFF1F2937);
            extractor.outline(-101, 11, 202, 10, 0xFF4B5563);
            extractor.fill(-100, 12, -100 + progressWidth, 20, 0xFFA855F7);

            extractor.centeredText(client.font, "Stabilizing Shaders...", 0, -22, 0xFFFFFFFF);
            String status = HighResFramebuffer.frameCounter + " / " + HiResModClient.config.settleFrames + " frames";
            extractor.centeredText(client.font, status, 0, -4, 0xFFD1D5DB);
        }

        pose.popMatrix();
    }
}
