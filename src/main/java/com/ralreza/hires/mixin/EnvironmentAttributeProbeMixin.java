/*
 * Swaps the partial tick passed into each attribute lookup for a simulated one while the world is
 * frozen, then rewrites the sun, moon and star angles on return. Each angle is pinned to the first
 * live value seen during the freeze, cached in HighResFramebuffer under CELESTIAL_LOCK with -1
 * meaning unset. That base is then advanced by the change in vanilla's turn fraction between the
 * anchor world time and the simulated time. Once the freeze ends and no capture is running, the
 * cached angles are reset so the next capture anchors again.
 */
package com.ralreza.hires.mixin;

import com.ralreza.hires.render.HighResFramebuffer;

import net.minecraft.world.attribute.EnvironmentAttribute;
import net.minecraft.world.attribute.EnvironmentAttributeProbe;
import net.minecraft.world.attribute.EnvironmentAttributes;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EnvironmentAttributeProbe.class)
public class EnvironmentAttributeProbeMixin {

    @ModifyVariable(
            method = "getValue",
            at = @At("HEAD"),
            argsOnly = true
    )
    private float modifyTickDelta(float tickDelta) {
        if (HighResFramebuffer.shouldFreezeWorld()) {
            return HighResFramebuffer.getSimulatedPartialTick(tickDelta);
        }
        return tickDelta;
    }

    @Inject(
            method = "getValue",
            at = @At("RETURN"),
            cancellable = true
    )
    private <Value> void onGetValueReturn(EnvironmentAttribute<Value> attribute, float tickDelta, CallbackInfoReturnable<Value> cir) {
        if (HighResFramebuffer.shouldFreezeWorld()) {
            boolean isSun = attribute == EnvironmentAttributes.SUN_ANGLE;
            boolean isMoon = attribute == EnvironmentAttributes.MOON_ANGLE;
            boolean isStar = attribute == EnvironmentAttributes.STAR_ANGLE;

            if (isSun || isMoon || isStar) {
                if (cir.getReturnValue() instanceof Float liveUniformValue) {
                    float baseAngleDegrees;
                    synchronized (HighResFramebuffer.CELESTIAL_LOCK) {
                        if (isSun) {
                            // -1 marks an empty slot; the first live value seen during a freeze
                            // becomes the fixed base, so later frames only add the simulated delta
                            // on top of it.
                            if (HighResFramebuffer.initialSunAngle == -1.0F) {
                                HighResFramebuffer.initialSunAngle = liveUniformValue;
                            }
                            baseAngleDegrees = HighResFramebuffer.initialSunAngle;
                        } else if (isMoon) {
                            if (HighResFramebuffer.initialMoonAngle == -1.0F) {
                                HighResFramebuffer.initialMoonAngle = liveUniformValue;
                            }
                            baseAngleDegrees = HighResFramebuffer.initialMoonAngle;
                        } else {
                            if (HighResFramebuffer.initialStarAngle == -1.0F) {
                                HighResFramebuffer.initialStarAngle = liveUniformValue;
                            }
                            baseAngleDegrees = HighResFramebuffer.initialStarAngle;
                        }
                    }

                    // Compute the simulated turn delta SEPARATELY using vanilla's EXACT formula to avoid casting precise double simulated times into floats!
                    float preciseDegreeDelta = (float) (calculateSimulatedTurnDelta() * 360.0D);
                    float modified = baseAngleDegrees + preciseDegreeDelta;
                    // Java's % keeps the dividend's sign, so -30 % 360 stays -30 and the next line
                    // lifts it to 330.
                    modified = modified % 360.0f;
                    if (modified < 0) modified += 360.0f;

                    // The cast through Object is sound here because the instanceof check above
                    // already proved this attribute yields a Float.
                    cir.setReturnValue((Value) (Object) modified);
                }
            }
        } else if (!HighResFramebuffer.isCapturing && (HighResFramebuffer.initialSunAngle != -1.0F || HighResFramebuffer.initialMoonAngle != -1.0F || HighResFramebuffer.initialStarAngle != -1.0F)) {
            HighResFramebuffer.resetCachedAngles();
        }
    }

    /**
     * Returns the change in whole turns, later scaled by 360 into degrees, from the anchor time to
     * the simulated time; 0 when no simulated time is set.
     */
    private static double calculateSimulatedTurnDelta() {
        double currentSimulatedTime = HighResFramebuffer.getSimulatedTimeDouble();
        if (currentSimulatedTime < 0) return 0.0D;

        long startingTime = HighResFramebuffer.startingWorldTime;
        long actualTime = HighResFramebuffer.actualWorldTime;

        // The anchor prefers the capture's starting world time, then the actual world time, and
        // falls back to 13000 when both are negative.
        double anchorWorldTime = startingTime >= 0 ? startingTime : (actualTime >= 0 ? actualTime : 13000.0D);

        double startingTurn = getVanillaFractionalTurn(anchorWorldTime);
        double currentTurn = getVanillaFractionalTurn(currentSimulatedTime);

        return currentTurn - startingTurn;
    }

    /**
     * Maps a world time to a turn fraction in [0,1): subtract a quarter day, keep the fractional
     * part, then blend it 2:1 with a cosine easing. Example: time 6000 gives fractionalTurn 0 and
     * result 0; time 18000 gives fractionalTurn 0.5, modulator 0.5 and result (1 + 0.5) / 3 = 0.5.
     */
    private static double getVanillaFractionalTurn(double rawWorldTime) {
        double dayProgress = (rawWorldTime / 24000.0D) - 0.25D;
        double fractionalTurn = dayProgress - Math.floor(dayProgress);
        double cosineModulator = 0.5D - Math.cos(fractionalTurn * Math.PI) / 2.0D;
        return (fractionalTurn * 2.0D + cosineModulator) / 3.0D;
    }
}
