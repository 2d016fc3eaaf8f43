// Stand-in for Minecraft (not the real game): the partial tick of the current frame.
package net.minecraft.client;

public class DeltaTracker {
    float partialTick;

    /**
     * Ignores runsNormally, which Minecraft uses while paused.
     */
    public float getGameTimeDeltaPartialTick(boolean runsNormally) {
        return partialTick;
    }
}
