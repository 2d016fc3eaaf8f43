/*
 * Overrides the window's size getters while RenderContextTracker.shouldScale() is true, so code
 * that sizes itself from the window sees the capture resolution in HighResFramebuffer instead of
 * the real window. Each injection runs at the head of its getter and sets a return value only when
 * scaling is active; otherwise the vanilla body runs. Framebuffer and screen sizes both map to
 * captureWidth/captureHeight, and the GUI-scaled pair divides those by the window's current GUI
 * scale.
 */
package com.ralreza.hires.mixin;

import com.mojang.blaze3d.platform.Window;
import com.ralreza.hires.render.HighResFramebuffer;
import com.ralreza.hires.render.RenderContextTracker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Window.class)
public class WindowMixin {

    @Inject(method = "getWidth", at = @At("HEAD"), cancellable = true)
    private void onGetWidth(CallbackInfoReturnable<Integer> cir) {
        if (RenderContextTracker.shouldScale()) {
            cir.setReturnValue(HighResFramebuffer.captureWidth);
        }
    }

    @Inject(method = "getHeight", at = @At("HEAD"), cancellable = true)
    private void onGetHeight(CallbackInfoReturnable<Integer> cir) {
        if (RenderContextTracker.shouldScale()) {
            cir.setReturnValue(HighResFramebuffer.captureHeight);
        }
    }

    @Inject(method = "getScreenWidth", at = @At("HEAD"), cancellable = true)
    private void onGetScreenWidth(CallbackInfoReturnable<Integer> cir) {
        if (RenderContextTracker.shouldScale()) {
            cir.setReturnValue(HighResFramebuffer.captureWidth);
        }
    }

    @Inject(method = "getScreenHeight", at = @At("HEAD"), cancellable = true)
    private void onGetScreenHeight(CallbackInfoReturnable<Integer> cir) {
        if (RenderContextTracker.shouldScale()) {
            cir.setReturnValue(HighResFramebuffer.captureHeight);
        }
    }

    @Inject(method = "getGuiScaledWidth", at = @At("HEAD"), cancellable = true)
    private void onGetGuiScaledWidth(CallbackInfoReturnable<Integer> cir) {
        if (RenderContextTracker.shouldScale()) {
            // Integer division truncates: a 7680-wide capture at GUI scale 3 gives 2560, and a
            // 1000-wide capture at scale 3 gives 333. A scale of zero or below is treated as 1,
            // which returns the full capture width.
            int scale = ((Window) (Object) this).getGuiScale();
            // Ensure no division by zero
            int ret = HighResFramebuffer.captureWidth / (scale > 0 ? scale : 1);
            cir.setReturnValue(ret);
        }
    }

    @Inject(method = "getGuiScaledHeight", at = @At("HEAD"), cancellable = true)
    private void onGetGuiScaledHeight(CallbackInfoReturnable<Integer> cir) {
        if (RenderContextTracker.shouldScale()) {
            int scale = ((Window) (Object) this).getGuiScale();
            // Ensure no division by zero
            int ret = HighResFramebuffer.captureHeight / (scale > 0 ? scale : 1);
            cir.setReturnValue(ret);
        }
    }
}
