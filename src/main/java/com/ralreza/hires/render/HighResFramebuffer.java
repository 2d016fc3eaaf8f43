package com.ralreza.hires.render;

import com.ralreza.hires.HiResModClient;
import com.ralreza.hires.async.ScreenshotWriter;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.ClientInput;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Input;

import org.lwjgl.opengl.GL11;

public class HighResFramebuffer {
    public static volatile boolean captureRequested = false;
    public static volatile boolean isCapturing = false;
    public static volatile boolean needsResizeBack = false;
    public static volatile boolean isCancelled = false;

    public static volatile int frameCounter = 0;
    public static volatile int starTrailFrameCounter = 0;
    public static volatile int settleFrameCounter = 0;
    public static volatile int activeStarTrailFrames = 100;

    /**
     * Dimensions of the active capture session. Set in {@link #beginCapture()} and changed
     * mid-session only by the auto-tuner's resolution fallback.
     */
    public static volatile int captureWidth = 0;
    public static volatile int captureHeight = 0;
    /** Saved native window dimensions, restored after the capture or on abort. */
    public static volatile int nativeWidth = 0;
    public static volatile int nativeHeight = 0;
    /** True only between {@link #beginCapture()} and {@link #resizeBack()} (or an abort). */
    public static volatile boolean shouldScaleResolution = false;

    public static volatile long startingWorldTime = -1;
    public static volatile long actualWorldTime = -1;
    
    public static volatile String currentCaptureTimestamp = "";

    public static volatile boolean shouldCaptureDepthNow = false;
    public static volatile boolean hasCapturedDepthThisSession = false;

    /**
     * Diagnostic snapshot of the GL state captured at {@link #beginCapture()} entry.
     * Compared against the state at the end of the session in {@link #resizeBack()}.
     */
    private static volatile GlStateDebug.Snapshot glStateBaseline = null;

    public static volatile double originalFov = -1;
    public static volatile double originalGamma = -1;
    public static volatile int hdrStep = 0;

    private static volatile long lastFrameTimeNs = -1;
    private static volatile double averageFrameTimeNs = 0;
    private static final double EMA_ALPHA = 0.1;

    private static volatile boolean originalHideGui = false;

    private static volatile double dynamicTickStep = 6.666666666666667;

    /** Auto-tuner for Star Trails stability features. */
    private static final StarTrailAutoTuner TUNER = new StarTrailAutoTuner();

    /** Fallback safety limit for off-heap capture memory (4 GiB). */
    private static final long OFF_HEAP_FALLBACK_BYTES = 4L * 1024L * 1024L * 1024L;

    /** Minimum number of settle frames while a shader pack is in use. */
    private static final int MIN_SHADER_SETTLE_FRAMES = 4;

    /** True while the automatic Star Trail stability features are active this session. */
    private static boolean isAutoTune() {
        return isCapturing && HiResModClient.config.autoStarTrailSettings;
    }

    /** True while the star-trail-specific stability features should activate. */
    private static boolean isAutoStarTrails() {
        return isAutoTune() && HiResModClient.config.starTrails;
    }

    /** Configured per-frame GPU time budget, converted to nanoseconds. */
    private static long frameBudgetNs() {
        // The long literal makes the product long, so 3000 ms becomes 3,000,000,000 ns without int
        // overflow.
        return HiResModClient.config.starTrailFrameBudgetMs * 1_000_000L;
    }

    /** Reset the tuner and apply the opt-in render-distance override at capture start. */
    private static void applyAutoTuneBegin(Minecraft client) {
        // Tuner state never carries over from a previous session.
        TUNER.reset();
        if (isAutoStarTrails() && HiResModClient.config.autoLowerRenderDistance) {
            TUNER.lowerRenderDistance(client);
        }
    }

    /** True only when settle freezing is active and the world should be paused. */
    public static boolean isTimeFrozen() {
        return isCapturing && HiResModClient.config.freezeTimeDuringSettle;
    }

    /**
     * True whenever the world is frozen for the active capture session: always for
     * Star Trails, and for regular captures when settle freezing is enabled.
     */
    public static boolean shouldFreezeWorld() {
        // Unlike isTimeFrozen, this is always true for Star Trails.
        return isCapturing && (HiResModClient.config.freezeTimeDuringSettle
                || HiResModClient.config.starTrails);
    }

    public static boolean shouldRenderProgressBar() {
        if (!isCapturing) return false;
        if (HiResModClient.config.starTrails) return true;
        // Standard captures show the bar only while settling; Star Trails show it for the whole
        // run.
        return frameCounter < effectiveSettleFrames();
    }

    public static void beginCapture() {
        // A request made while a session is running is just dropped.
        if (isCapturing) { captureRequested = false; return; }
        try {
            Minecraft client = Minecraft.getInstance();
            if (client == null || client.getWindow() == null) { captureRequested = false; return; }

            // The reset clears the timestamp to "", so the timestamp is set only after it.
            resetCaptureState();
            currentCaptureTimestamp = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss.SSS").format(new Date());

            // Snapshot the GL state before anything is touched.
            glStateBaseline = GlStateDebug.snapshot();

            nativeWidth  = client.getWindow().getWidth();
            nativeHeight = client.getWindow().getHeight();

            if (HiResModClient.config.useCustomResolution) {
                captureWidth  = HiResModClient.config.customWidth;
                captureHeight = HiResModClient.config.customHeight;
            } else {
                int multiplier = HiResModClient.config.resolutionMultiplier;
                captureWidth  = nativeWidth  * multiplier;
                captureHeight = nativeHeight * multiplier;
            }

            // Bounds check: early abort if the target resolution is invalid or beyond GPU/memory limits.
            if (!validateCaptureSize(client)) {
                captureRequested = false;
                captureWidth = 0;
                captureHeight = 0;
                return;
            }

            // This must be set before applyAutoTuneBegin, because isAutoTune and isAutoStarTrails
            // return false while isCapturing is false.
            isCapturing = true;

            shouldScaleResolution = true;
            RenderContextTracker.set(RenderContextTracker.Context.CAPTURE);

            // Re-applies the current GUI scale after the context switch; any failure is ignored so
            // it cannot abort the capture.
            try { client.getWindow().setGuiScale(client.getWindow().getGuiScale()); } catch (Throwable t) {}

            // This needs the validated captureWidth. If there is no level, startingWorldTime stays
            // -1 and the simulated clock is never used.
            setupSimulationTime(client);

            if (HiResModClient.config.useCinematicFov) {
                if (client.options != null && client.options.fov() != null) {
                    originalFov = client.options.fov().get();
                    client.options.fov().set(HiResModClient.config.cinematicFov);
                }
            }

            if (HiResModClient.config.hdrBracketing) {
                if (client.options != null && client.options.gamma() != null) {
                    originalGamma = client.options.gamma().get();
                    // HDR takes three exposures: gamma minus the spread (floored at 0), the
                    // original gamma, then gamma plus the spread (capped at 1). Gamma 0.5 with
                    // spread 0.5 gives 0.0, 0.5, 1.0.
                    double evMinus1 = Math.max(0.0, originalGamma - HiResModClient.config.hdrEvSpread);
                    client.options.gamma().set(evMinus1);
                }
            }

            applyAutoTuneBegin(client);

            lastFrameTimeNs = System.nanoTime();
            averageFrameTimeNs = 0;

            // The screenshot session is sized before the renderer is resized.
            ScreenshotWriter.startSession(captureWidth, captureHeight);
            client.gameRenderer.resize(captureWidth, captureHeight);

            if (HiResModClient.config.hideHud) {
                if (client.gui != null && client.gui.hud != null) {
                    // Remember whether the HUD was already hidden, so restoring toggles it back
                    // only if this class hid it.
                    originalHideGui = client.gui.hud.isHidden();
                    if (!originalHideGui) client.gui.hud.toggle();
                }
            }
        } catch (Throwable t) {
            // Any failure during setup goes through the full abort, which restores the native size
            // and changed options.
            abortCapture(t);
        }
    }

    /**
     * Validates capture dimensions against GPU hardware limits and the off-heap memory budget.
     */
    private static boolean validateCaptureSize(Minecraft client) {
        // This rejects a zero or negative custom size or multiplier before the GPU and memory
        // checks.
        if (captureWidth <= 0 || captureHeight <= 0) {
            notifyAbort(client, "Invalid capture resolution: " + captureWidth + "x" + captureHeight);
            return false;
        }

        // Query GL_MAX_TEXTURE_SIZE; fall back to 16384 if the query fails or returns nothing usable.
        int maxTextureSize;
        try {
            maxTextureSize = GL11.glGetInteger(GL11.GL_MAX_TEXTURE_SIZE);
        } catch (Throwable t) {
            maxTextureSize = 16384;
        }
        // A zero or negative answer is treated like a failed query.
        if (maxTextureSize <= 0) maxTextureSize = 16384;
        if (captureWidth > maxTextureSize || captureHeight > maxTextureSize) {
            notifyAbort(client, "Capture resolution " + captureWidth + "x" + captureHeight
                    + " exceeds GPU limit of " + maxTextureSize + "px per dimension.");
            return false;
        }

        // Conservative per-pixel native memory estimate for the active capture mode.
        long pixels  = (long) captureWidth * captureHeight;
        // The base is four 4-byte channels, 16 bytes per pixel. Star Trails adds 12 bytes (28
        // total). HDR adds 12 bytes (28 total), plus 12 more (40) when Radiance or EXR export is
        // on. For example, 7680x4320 Star Trails is 33,177,600 px × 28 ≈ 885 MiB.
        long perPixel = 4L * 4;
        if (HiResModClient.config.starTrails) {
            perPixel += 4L * 3;
        } else if (HiResModClient.config.hdrBracketing) {
            perPixel += 4L * 2;
            perPixel += 4L;
            if (HiResModClient.config.hdrExportRadiance || HiResModClient.config.hdrExportExr) {
                perPixel += 4L * 3;
            }
        }
        long estimatedBytes = pixels * perPixel;

        long limitBytes = computeOffHeapBudgetBytes();

        if (estimatedBytes > limitBytes) {
            long estMiB = estimatedBytes / (1024L * 1024L);
            long limMiB = limitBytes / (1024L * 1024L);
            notifyAbort(client, "Capture resolution " + captureWidth + "x" + captureHeight
                    + " needs ~" + estMiB + " MiB of native memory, exceeding the " + limMiB + " MiB safety limit.");
            return false;
        }
        return true;
    }

    /**
     * Returns the maximum number of bytes a capture session may allocate in native (off-heap)
     * memory: max(70% of currently free system RAM, OFF_HEAP_FALLBACK_BYTES). Falls back to
     * OFF_HEAP_FALLBACK_BYTES when free memory cannot be queried.
     */
    private static long computeOffHeapBudgetBytes() {
        try {
            OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();
            if (bean instanceof com.sun.management.OperatingSystemMXBean os) {
                long freeBytes = os.getFreeMemorySize();
                if (freeBytes > 0L) {
                    // With 10 GiB free the limit is 7 GiB. With 2 GiB free, 70% is 1.4 GiB, so the
                    // limit is raised to the 4 GiB floor. The limit is never below 4 GiB.
                    long budget = (long) (freeBytes * 0.7);
                    return Math.max(budget, OFF_HEAP_FALLBACK_BYTES);
                }
            }
        } catch (Throwable ignored) { /* fall through to the fixed limit */ }
        return OFF_HEAP_FALLBACK_BYTES;
    }

    /** User-visible notification for safety-rail aborts. */
    private static void notifyAbort(Minecraft client, String message) {
        if (client != null && client.player != null) {
            client.player.sendSystemMessage(Component.literal("[Hi-Res] " + message));
        }
        if (HiResModClient.config.debugLogging) System.err.println("[HiRes] " + message);
    }

    public static void stepCapture() {
        if (!isCapturing) return;
        try {
            Minecraft client = Minecraft.getInstance();
            if (client == null) return;
            
            ClientLevel level = client.level;
            if (HiResModClient.config.enforceClearWeather && level != null) {
                level.setRainLevel(0.0f);
                level.setThunderLevel(0.0f);
            }

            if (HiResModClient.config.starTrails) {
                processStarTrailStep();
            } else {
                processStandardStep();
            }
        } catch (Throwable t) {
            abortCapture(t);
        }
    }

    public static void endCapture() {
        restoreHudState();
        // This only flags the teardown; resizeBack runs it later.
        needsResizeBack = true;
    }
    
    public static void resizeBack() {
        // Drop back to the native render context before touching the client.
        shouldScaleResolution = false;
        RenderContextTracker.set(RenderContextTracker.Context.NATIVE);

        Minecraft client = Minecraft.getInstance();
        if (client == null) {
            isCapturing = false;
            needsResizeBack = false;
            return;
        }

        try { client.getWindow().setGuiScale(client.getWindow().getGuiScale()); } catch (Throwable t) {}

        client.gameRenderer.resize(nativeWidth, nativeHeight);

        // -1 marks "not changed". Resetting the sentinel after restoring makes a later restore in
        // abortCapture a no-op. The FOV option takes an int, hence the cast.
        if (originalGamma >= 0 && client.options != null && client.options.gamma() != null) {
            client.options.gamma().set(originalGamma);
            originalGamma = -1;
        }
        if (originalFov >= 0 && client.options != null && client.options.fov() != null) {
            client.options.fov().set((int) originalFov);
            originalFov = -1;
        }
        TUNER.restoreRenderDistance(client);
        hdrStep = 0;
        
        restoreHudState();

        // A graceful Star Trails abort only flags the session, so the writer is cancelled here.
        // abortCapture cancels it directly.
        if (isCancelled) ScreenshotWriter.cancel();

        ClientLevel resizeLevel = client.level;
        // World time is restored only when the capture drove the clock and a real time was
        // recorded. abortCapture restores it whatever restoreWorldTime says.
        if (HiResModClient.config.restoreWorldTime && captureDrivesWorldTime()
                && resizeLevel != null && actualWorldTime >= 0) {
            resizeLevel.setTimeFromServer(actualWorldTime);
        }

        if (!isCancelled && HiResModClient.config.playCompletionSound) {
            if (client.getSoundManager() != null) {
                client.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_TOAST_IN, 1.0f));
            }
        }

        // Diff the current GL state against the snapshot taken in beginCapture().
        GlStateDebug.diff("capture", glStateBaseline, GlStateDebug.snapshot());

        // isCapturing is cleared last, so the auto-tune checks still report the session as active
        // during teardown.
        isCapturing = false;
        needsResizeBack = false;
        
        startingWorldTime = -1;
        actualWorldTime = -1;
        
        lastFrameTimeNs = -1;
        averageFrameTimeNs = 0;

        try { ScreenshotWriter.cleanupPbos(); } catch (Throwable t) {}
    }
    
    public static void abortCapture(Throwable reason) {
        Minecraft client = Minecraft.getInstance();
        
        if (client != null && client.player != null) {
            client.player.sendSystemMessage(Component.literal("Capture aborted: " + reason.getMessage()));
        }
        
        // The cancelled flag is raised before the writer is cancelled under its lock.
        isCancelled = true;
        
        synchronized (ScreenshotWriter.LOCK) {
            ScreenshotWriter.cancel();
        }

        shouldScaleResolution = false;
        isCapturing = false;
        captureRequested = false;
        RenderContextTracker.set(RenderContextTracker.Context.NATIVE);

        if (client != null && client.getWindow() != null) {
            try { client.getWindow().setGuiScale(client.getWindow().getGuiScale()); } catch (Throwable t) {}
            client.gameRenderer.resize(nativeWidth, nativeHeight);
        }

        if (originalGamma >= 0 && client != null && client.options != null && client.options.gamma() != null) {
            client.options.gamma().set(originalGamma);
            originalGamma = -1;
        }
        if (originalFov >= 0 && client != null && client.options != null && client.options.fov() != null) {
            client.options.fov().set((int) originalFov);
            originalFov = -1;
        }
        TUNER.restoreRenderDistance(client);
        hdrStep = 0;

        restoreHudState();

        LocalPlayer player = client != null ? client.player : null;
        if (player != null) {
            ClientInput playerInput = player.input;
            if (playerInput != null) {
                // Clears held keys and momentum so the player does not keep moving after the
                // abort.
                playerInput.keyPresses = Input.EMPTY;
                player.setDeltaMovement(0, 0, 0);
            }
        }
        
        ClientLevel abortLevel = client != null ? client.level : null;
        if (captureDrivesWorldTime() && abortLevel != null && actualWorldTime >= 0) {
            abortLevel.setTimeFromServer(actualWorldTime);
        }

        startingWorldTime = -1;
        actualWorldTime = -1;
        // The next capture recalibrates the sun, moon and star angles from its own start time.
        resetCachedAngles();

        frameCounter = 0;
        starTrailFrameCounter = 0;
        settleFrameCounter = 0;
        needsResizeBack = false;

        try { ScreenshotWriter.cleanupPbos(); } catch (Throwable t) {}
    }

    public static long getSimulatedTime() {
        double doubleTime = getSimulatedTimeDouble();
        // -1 means the real clock is in use. For example, a simulated 13002.5 gives tick 13002
        // here and a partial tick of 0.5 below.
        return doubleTime >= 0 ? (long) doubleTime : -1;
    }

    public static float getSimulatedPartialTick(float originalPartialTick) {
        double doubleTime = getSimulatedTimeDouble();
        return doubleTime >= 0 ? (float)(doubleTime - Math.floor(doubleTime)) : originalPartialTick;
    }

    public static double getSimulatedTimeDouble() {
        if (isCapturing && startingWorldTime >= 0) {
            if (HiResModClient.config.starTrails) {
                // Star Trails advance the simulated clock by a fixed (possibly fractional)
                // step per captured frame.
                return startingWorldTime + (starTrailFrameCounter * dynamicTickStep);
            } else if (isTimeFrozen()) {
                return startingWorldTime;
            }
            // A standard capture without settle freezing leaves the real clock running.
            return -1;
        }
        return -1;
    }

    // Cached celestial (sun / moon / star) angles at the start of a capture; -1 means not yet set.
    public static final Object CELESTIAL_LOCK = new Object();
    public static volatile float initialSunAngle = -1f;
    public static volatile float initialMoonAngle = -1f;
    public static volatile float initialStarAngle = -1f;

    /** Resets the cached celestial angles so the next capture recalibrates to its current time. */
    public static void resetCachedAngles() {
        synchronized (CELESTIAL_LOCK) {
            initialSunAngle = -1f;
            initialMoonAngle = -1f;
            initialStarAngle = -1f;
        }
    }

    public static long getEstimatedTimeRemainingSeconds() {
        int currentFrame = starTrailFrameCounter;
        int totalFrames = activeStarTrailFrames;

        // Returns 0 before the first exposure and once the count is reached.
        if (!isCapturing || currentFrame == 0 || totalFrames <= currentFrame) return 0;

        int remainingFrames = totalFrames - currentFrame;
        // For example, 2000 frames left at an average of 1.5 s is 3000 seconds, truncated to whole
        // seconds.
        double remainingTimeNs = remainingFrames * averageFrameTimeNs;

        return (long) (remainingTimeNs / 1_000_000_000.0);
    }

    public static String getFormattedETA() {
        if (!isCapturing) return "";
        if (starTrailFrameCounter == 0 || averageFrameTimeNs == 0) return "Calculating ETA...";

        long remainingSeconds = getEstimatedTimeRemainingSeconds();
        // For example, 3725 seconds prints "1h 2m 5s remaining".
        long hours = remainingSeconds / 3600;
        long minutes = (remainingSeconds % 3600) / 60;
        long seconds = remainingSeconds % 60;

        if (hours > 0) return String.format("%dh %dm %ds remaining", hours, minutes, seconds);
        if (minutes > 0) return String.format("%dm %ds remaining", minutes, seconds);
        return String.format("%ds remaining", seconds);
    }

    private static void resetCaptureState() {
        captureRequested = false;
        needsResizeBack = false;
        
        frameCounter = 0;
        starTrailFrameCounter = 0;
        settleFrameCounter = 0;
        
        startingWorldTime = -1;
        actualWorldTime = -1;
        currentCaptureTimestamp = "";

        shouldCaptureDepthNow = false;
        hasCapturedDepthThisSession = false;
        
        originalFov = -1;
        originalGamma = -1;
        hdrStep = 0;

        lastFrameTimeNs = -1;
        averageFrameTimeNs = 0;
        isCancelled = false;
    }

    private static void setupSimulationTime(Minecraft client) {
        if (client.level == null) return;
        
        actualWorldTime = client.level.getDefaultClockTime();
        
        // Tick step per frame scales with FOV and inversely with capture width, floored at 0.5 ticks.
        double currentFov = client.options.fov().get();
        // FOV 70 at width 3840 gives 80*70/3840 ≈ 1.46 ticks. At width 15360 it gives 0.36, which
        // the floor raises to 0.5.
        double minTicksPerFrame = 80.0 * currentFov / Math.max(1, captureWidth);
        minTicksPerFrame = Math.max(0.5, minTicksPerFrame);

        // Upper bound for auto-calculated frame counts
        final int ABSOLUTE_FRAME_LIMIT = 12_000;

        if (HiResModClient.config.starTrails && HiResModClient.config.starTrailsUntilMorning) {
            long timeInDay = actualWorldTime % 24000L;
            long dayBase = actualWorldTime - timeInDay;
            
            // A night runs from tick 13000 to tick 23000 of each 24000-tick day. Before 13000 the
            // run starts at tonight's 13000; from 23000 on it starts at the next day's 13000;
            // otherwise it starts at the current time. For example, 47500 (time in day 23500)
            // starts at 61000.
            if (timeInDay < 13000L) startingWorldTime = dayBase + 13000L;
            else if (timeInDay >= 23000L) startingWorldTime = dayBase + 24000L + 13000L;
            else startingWorldTime = actualWorldTime;

            // This is recomputed from the start time because the start may fall in the next day.
            // In the example, 61000 gives a base of 48000, a target of 71000 and a duration of
            // 10000 ticks.
            long activeDayBase = (startingWorldTime / 24000L) * 24000L;
            long morningTarget = activeDayBase + 23000L;
            double duration = (double)(morningTarget - startingWorldTime);

            // N frames span N-1 intervals, hence the +1. At FOV 70 and width 7680 the minimum step
            // is 0.729, so 10000 ticks give ceil(13714.3)+1 = 13716 frames, which is then clamped
            // to 12000.
            int calculatedFrames = (int) Math.ceil(duration / minTicksPerFrame) + 1;
            
            activeStarTrailFrames = Math.max(10, Math.min(ABSOLUTE_FRAME_LIMIT, calculatedFrames));
            // The step is recomputed from the clamped count so the last frame lands exactly on the
            // morning target. In the example that is 10000 / 11999 ≈ 0.8334 ticks per frame.
            dynamicTickStep = duration / Math.max(1, activeStarTrailFrames - 1);
        } else {
            // This mode uses the configured count, with a minimum of 10 frames.
            activeStarTrailFrames = Math.max(10, HiResModClient.config.starTrailFrames);
            dynamicTickStep = minTicksPerFrame;
            startingWorldTime = actualWorldTime;
        }
    }

    /**
     * Tick step for a given output width at the current FOV (default 70 if unavailable),
     * floored at 0.5 ticks. Used whenever Auto-Tune changes the capture width mid-run.
     */
    private static double nyquistStepTicks(int width) {
        double fov = 70.0;
        try {
            Minecraft client = Minecraft.getInstance();
            if (client != null && client.options != null && client.options.fov() != null) {
                fov = client.options.fov().get();
            }
        } catch (Throwable t) { /* leave default */ }
        return Math.max(0.5, 80.0 * fov / Math.max(1, width));
    }

    private static void processStarTrailStep() {
        int frame = starTrailFrameCounter;
        int requiredSettle = requiredSettleFrames(frame);

        // Only the first frame waits for the tuner's terrain remesh to finish.
        boolean terrainReady = frame != 0 || !TUNER.awaitingRemesh(System.nanoTime());

        if (settleFrameCounter >= requiredSettle && terrainReady) {
            // Exposures are indexed 0 to activeStarTrailFrames-1.
            boolean isFinalFrame = frame >= activeStarTrailFrames - 1;

            ScreenshotWriter.captureFrameAsync(isFinalFrame, -1);

            // Update EMA for accurate ETA tracking
            long currentTimeNs = System.nanoTime();
            // After frame 0 this spans the exposure's interval settle frames plus the capture
            // frame.
            long frameDurationNs = currentTimeNs - lastFrameTimeNs;
            lastFrameTimeNs = currentTimeNs;

            if (averageFrameTimeNs == 0) {
                // The first measured frame seeds the average. After that each new frame weighs
                // 10%: an average of 1.0 s followed by a 2.0 s frame becomes 1.1 s.
                averageFrameTimeNs = frameDurationNs;
            } else {
                averageFrameTimeNs = (EMA_ALPHA * frameDurationNs) + (1.0 - EMA_ALPHA) * averageFrameTimeNs;
            }

            // GPU watchdog guard: abort gracefully when a single frame takes longer than 1.8 s.
            // After frame 0 the duration spans this exposure's interval settle frames as well.
            long singleFrameNs = frame == 0 ? frameDurationNs : frameDurationNs / (requiredSettle + 1);
            if (isAutoStarTrails() && singleFrameNs > StarTrailAutoTuner.SAFETY_ABORT_NS) {
                abortStarTrailGraceful();
                return;
            }

            if (isFinalFrame) {
                ScreenshotWriter.flushFinalFrame(-1);
                restoreHudState();
                needsResizeBack = true;
            } else {
                starTrailFrameCounter = frame + 1;
                settleFrameCounter = 0;
                // The depth map is only requested on the final frame of a Star Trails run, read while it settles.
                shouldCaptureDepthNow = HiResModClient.config.exportDepthMap && frame + 1 >= activeStarTrailFrames - 1;
            }
        } else {
            // When the required settle is 0, the exposure is captured on the first step.
            settleFrameCounter++;
            if (frame == 0) {
                probeDuringSettle();
                // During frame 0 the timestamp is refreshed every settle frame. The first
                // exposure's duration therefore covers only its last frame, which is why it is not
                // divided by the settle count.
                lastFrameTimeNs = System.nanoTime();
            }
        }
    }

    /**
     * Sample settle-frame wall time and, once the tuner reports a measurement, hand it to
     * {@link #runAutoProbe(long)} to decide whether the capture resolution must change.
     */
    private static void probeDuringSettle() {
        if (!isAutoTune() || TUNER.probeDone()) return;

        long delta = TUNER.observeSettleFrame(System.nanoTime());
        // A negative delta means the tuner has no measurement yet.
        if (delta >= 0) {
            runAutoProbe(delta);
        }
    }

    /**
     * Settle frames to wait before a capture frame is read back: the initial settle for
     * frame 0, the interval settle between later exposures. Auto-tune may adjust both.
     */
    private static int requiredSettleFrames(int frame) {
        if (frame == 0) {
            return isAutoStarTrails()
                    ? TUNER.effectiveInitialSettle(HiResModClient.config.settleFrames)
                    : HiResModClient.config.settleFrames;
        }
        return isAutoStarTrails()
                ? TUNER.effectiveIntervalSettle(HiResModClient.config.starTrailIntervalSettle)
                : HiResModClient.config.starTrailIntervalSettle;
    }

    /**
     * Apply the resolution the tuner derived from the probe. The tuner returns
     * {@code [newCaptureWidth, newCaptureHeight]}, or null to keep the current size.
     */
    private static void runAutoProbe(long measuredDeltaNs) {
        int[] dims = TUNER.decideResolution(measuredDeltaNs, captureWidth, captureHeight, frameBudgetNs());
        if (dims != null) {
            applyAutoResolution(dims[0], dims[1]);
        }
        // The probe is marked done even when the size is kept, so it decides only once.
        TUNER.markProbeDone();
    }

    /**
     * Re-apply a newly-derived capture resolution mid-session: restart the screenshot
     * session, resize the renderer, and restart settling and timing.
     */
    private static void applyAutoResolution(int newW, int newH) {
        Minecraft client = Minecraft.getInstance();
        if (client == null) return;

        captureWidth  = newW;
        captureHeight = newH;

        try {
            // Buffers sized for the old resolution are released before the session restarts at the
            // new size.
            ScreenshotWriter.cleanupPbos();
            ScreenshotWriter.startSession(newW, newH);
            client.gameRenderer.resize(newW, newH);
        } catch (Throwable t) {
            // Resize failed — abort cleanly rather than leave a partial state.
            abortCapture(t);
            return;
        }

        // "Until morning" keeps its step fixed to the computed duration; otherwise recompute it for the new width.
        if (!HiResModClient.config.starTrailsUntilMorning) {
            dynamicTickStep = nyquistStepTicks(newW);
        }
        // Resetting frameCounter also restarts the standard-capture settle at the new size.
        settleFrameCounter = 0;
        frameCounter = 0;
        TUNER.resetProbeTiming();
        lastFrameTimeNs = System.nanoTime();
        averageFrameTimeNs = 0;

        if (client.player != null) {
            client.player.sendSystemMessage(Component.literal(
                "[Hi-Res] Star Trails auto-scaled to " + newW + "x" + newH
                + " to fit the GPU frame budget."));
        }
    }

    /**
     * Mid-session abort when a Star Trails frame approaches the GPU watchdog limit:
     * marks the session cancelled, schedules the normal resize-back teardown, and
     * notifies the player.
     */
    private static void abortStarTrailGraceful() {
        // Only flags are set here; resizeBack performs the teardown later and cancels the writer
        // because isCancelled is true.
        isCancelled = true;
        needsResizeBack = true;
        restoreHudState();

        Minecraft client = Minecraft.getInstance();
        if (client != null && client.player != null) {
            client.player.sendSystemMessage(Component.literal(
                "[Hi-Res] Star Trails aborted: a frame approached the GPU watchdog limit. "
                + "Lower the resolution, AuroraRT profile, or render distance."));
        }
    }

    /**
     * Effective settle wait for the standard (non-Star-Trails) capture loop. While a
     * shader pack is in use the wait is at least {@link #MIN_SHADER_SETTLE_FRAMES}.
     */
    private static int effectiveSettleFrames() {
        int configured = HiResModClient.config.settleFrames;
        if (IrisCompat.isShaderPackInUse()) {
            // For example, a configured 1 becomes 4 while a shader pack is active.
            return Math.max(configured, MIN_SHADER_SETTLE_FRAMES);
        }
        return configured;
    }

    private static void processStandardStep() {
        if (frameCounter >= effectiveSettleFrames()) {
            // With HDR the exposures are hdrStep 0, 1 and 2, and only step 2 is final. Without HDR
            // the single frame is final and is tagged -1.
            boolean isLastHdrFrame = !HiResModClient.config.hdrBracketing || hdrStep == 2;

            ScreenshotWriter.captureFrameAsync(isLastHdrFrame, HiResModClient.config.hdrBracketing ? hdrStep : -1);

            if (isLastHdrFrame) {
                ScreenshotWriter.flushFinalFrame(HiResModClient.config.hdrBracketing ? hdrStep : -1);
                endCapture();
            } else {
                processHdrStep();
            }
        } else {
            frameCounter++;
            // Probe only during the first HDR step (the initial settle).
            if (hdrStep == 0) probeDuringSettle();
        }
    }

    private static void processHdrStep() {
        Minecraft client = Minecraft.getInstance();
        if (hdrStep == 0) {
            hdrStep = 1;
            // Each exposure settles again after its gamma change.
            frameCounter = 0;
            if (client.options != null && client.options.gamma() != null) {
                client.options.gamma().set(originalGamma);
            }
        } else if (hdrStep == 1) {
            hdrStep = 2;
            frameCounter = 0;
            if (client.options != null && client.options.gamma() != null) {
                double evPlus1 = Math.min(1.0, originalGamma + HiResModClient.config.hdrEvSpread);
                client.options.gamma().set(evPlus1);
            }
        } else {
            endCapture();
        }
    }

    public static void captureDepthMapNow() {
        DepthMapCapture.capture(captureWidth, captureHeight, currentCaptureTimestamp);
    }

    private static void restoreHudState() {
        // Checking isHidden before toggling makes repeated calls harmless. endCapture, resizeBack
        // and abort paths may all call this.
        if (HiResModClient.config.hideHud && !originalHideGui) {
            Minecraft client = Minecraft.getInstance();
            if (client != null && client.gui != null && client.gui.hud != null) {
                if (client.gui.hud.isHidden()) client.gui.hud.toggle();
            }
        }
    }

    /** True when the capture controls the world clock (Star Trails or settle freezing). */
    private static boolean captureDrivesWorldTime() {
        return HiResModClient.config.starTrails || HiResModClient.config.freezeTimeDuringSettle;
    }
}
