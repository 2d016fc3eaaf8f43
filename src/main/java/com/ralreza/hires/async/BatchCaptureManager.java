/*
 * Runs a time-of-day capture sequence as a state machine that advances once per client tick. For
 * each stage it sends a time set command and waits ten ticks. It then sets the ScreenshotWriter
 * suffix and raises HighResFramebuffer.captureRequested, and waits until neither capture flag is
 * set before moving to the next stage. After the last stage it returns to IDLE and clears the
 * suffix. Nothing happens until startBatchCapture leaves IDLE.
 */
package com.ralreza.hires.async;

import com.ralreza.hires.render.HighResFramebuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class BatchCaptureManager {
    public enum State { IDLE, SETTING_TIME, WAITING_FOR_UPDATES, CAPTURING }
    
    private static State state = State.IDLE;
    private static int currentStage = 0;
    private static int waitTicks = 0;
    
    /**
     * Paired by index with NAMES, so stage i sets time TIMES[i] and saves with suffix "_" +
     * NAMES[i]. Both arrays must keep the same length.
     */
    private static final long[] TIMES = { 1000L, 6000L, 13000L, 18000L };
    private static final String[] NAMES = { "day", "noon", "night", "midnight" };
    
    public static void startBatchCapture() {
        if (state != State.IDLE) {
            Minecraft.getInstance().player.sendSystemMessage(Component.literal("§cBatch capture is already running!"));
            return;
        }
        state = State.SETTING_TIME;
        currentStage = 0;
        waitTicks = 0;
        Minecraft.getInstance().player.sendSystemMessage(Component.literal("§aStarting automated batch capture..."));
    }

    public static void onClientTick(Minecraft client) {
        if (state == State.IDLE) return;

        switch (state) {
            case SETTING_TIME -> {
                if (currentStage >= TIMES.length) {
                    state = State.IDLE;
                    if (client.player != null) {
                        client.player.sendSystemMessage(Component.literal("§aBatch capture complete."));
                    }
                    ScreenshotWriter.batchSuffix = "";
                    return;
                }
                String stageName = NAMES[currentStage];
                String capitalizedName = stageName.substring(0, 1).toUpperCase() + stageName.substring(1);
                
                if (client.player != null) {
                    client.player.sendSystemMessage(Component.literal("§eCapturing " + capitalizedName + "..."));
                    client.player.connection.sendCommand("time set " + TIMES[currentStage]);
                }
                
                // The countdown starts on the next tick, so with 10 it reaches 0 and the capture
                // is requested on the tenth tick spent in WAITING_FOR_UPDATES.
                waitTicks = 10; // Wait 10 ticks before capturing
                state = State.WAITING_FOR_UPDATES;
            }
            case WAITING_FOR_UPDATES -> {
                waitTicks--;
                if (waitTicks <= 0) {
                    state = State.CAPTURING;
                    ScreenshotWriter.batchSuffix = "_" + NAMES[currentStage];
                    HighResFramebuffer.captureRequested = true;
                }
            }
            case CAPTURING -> {
                // Wait until the requested capture has finished
                if (!HighResFramebuffer.isCapturing && !HighResFramebuffer.captureRequested) {
                    // Reached only when both flags read false. captureRequested was set on
                    // entering this state, so the stage advances only after that request has been
                    // cleared.
                    currentStage++;
                    state = State.SETTING_TIME;
                }
            }
        }
    }
}
