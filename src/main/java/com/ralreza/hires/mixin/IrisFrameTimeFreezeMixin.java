/*
 * While the world is frozen, stops Iris's system-time timer from beginning a new frame: the hook
 * records the incoming start time as the last start and cancels the rest of beginFrame. @Pseudo
 * lets the mixin load when Iris is absent.
 */
package com.ralreza.hires.mixin;

import com.ralreza.hires.render.HighResFramebuffer;

import java.util.OptionalLong;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.uniforms.SystemTimeUniforms$Timer", remap = false)
public class IrisFrameTimeFreezeMixin {

    @Shadow
    private OptionalLong lastStartTime;

    @Inject(method = "beginFrame(J)V", at = @At("HEAD"), cancellable = true, remap = false)
    private void hires$freezeFrameTimeDuringCapture(long startTime, CallbackInfo ci) {
        if (HighResFramebuffer.shouldFreezeWorld()) {
            // Preserve a usable time baseline so time-dependent shaders remain stable across capture frames.
            lastStartTime = OptionalLong.of(startTime);
            ci.cancel();
        }
    }
}
