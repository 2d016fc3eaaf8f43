/*
 * While the world is frozen for a capture, the level data's game-time and day-time getters are cut
 * short and return HighResFramebuffer's simulated time instead of the live value.
 */
package com.ralreza.hires.mixin;

import com.ralreza.hires.render.HighResFramebuffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.minecraft.client.multiplayer.ClientLevel$ClientLevelData")
public class ClientLevelDataMixin {
    @Inject(method = {"getGameTime", "getDayTime"}, at = @At("HEAD"), cancellable = true)
    private void onGetTime(CallbackInfoReturnable<Long> cir) {
        if (HighResFramebuffer.shouldFreezeWorld()) {
            long simulatedTime = HighResFramebuffer.getSimulatedTime();
            // A negative simulated time means none is set, so the real getter runs unchanged.
            if (simulatedTime >= 0) {
                cir.setReturnValue(simulatedTime);
            }
        }
    }
}
