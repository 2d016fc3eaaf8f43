// Stand-in for Minecraft (not the real game): plays a sound by printing it.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;

public class SoundManager {
    public void play(SimpleSoundInstance sound) {
        System.out.println("[SOUND] " + sound.sound().location());
    }
}
