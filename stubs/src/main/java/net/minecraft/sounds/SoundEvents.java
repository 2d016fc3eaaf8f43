// Stand-in for Minecraft (not the real game): the sounds Hi-Res plays.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public final class SoundEvents {
    public static final SoundEvent UI_TOAST_IN = new SoundEvent(Identifier.parse("ui.toast.in"));

    private SoundEvents() {
    }
}
