package com.ralreza.hires.render;

import net.minecraft.client.Minecraft;

/**
 * Star Trail Mode's auto-tuner state machine.
 *
 * <p>Pure decision logic driven with plain nanosecond values; apart from the
 * render-distance setting it changes no client state.
 */
final class StarTrailAutoTuner {

    /** Minimum frames to settle before the first measurement. */
    private static final int INITIAL_SETTLE = 12;
    /** Render-distance cap while auto-tuning. */
    private static final int RENDER_DISTANCE_CAP = 16;
    /** Wall-clock guard: stop waiting for a remesh after this long. */
    private static final long REMESH_WAIT_NS = 1_500_000_000L;
    /** Safety abort threshold in nanoseconds. */
    static final long SAFETY_ABORT_NS = 1_800_000_000L;
    /** Floor for tuned dimensions. */
    static final int MIN_DIMENSION = 1080;

    private boolean probeDone = false;
    private int probeFramesSeen = 0;
    private long probeLastNs = -1L;

    /** Settle frames the tuner decided; -1 until decided (config value is the interim). */
    private int decidedIntervalSettle = -1;

    private int originalRenderDistance = -1;
    private long renderDistanceChangedNs = -1L;

    /** Resets the probe state so the tuner starts again. */
    void reset() {
        probeDone = false;
        probeFramesSeen = 0;
        probeLastNs = -1L;
        decidedIntervalSettle = -1;
    }

    /**
     * Caps render distance and records the change time for the remesh wait.
     * Leaves the setting untouched when already at or below the cap.
     */
    void lowerRenderDistance(Minecraft client) {
        // Cleared first so a later restore never reapplies a value from an earlier call.
        originalRenderDistance = -1;
        renderDistanceChangedNs = -1L;
        if (client == null || client.options == null || client.options.renderDistance() == null) return;
        int current = client.options.renderDistance().get();
        if (current > RENDER_DISTANCE_CAP) {
            originalRenderDistance = current;
            client.options.renderDistance().set(RENDER_DISTANCE_CAP);
            renderDistanceChangedNs = System.nanoTime();
        }
    }

    /** Restores the original render distance (no-op if none was stored). */
    void restoreRenderDistance(Minecraft client) {
        if (originalRenderDistance >= 0 && client != null
                && client.options != null && client.options.renderDistance() != null) {
            client.options.renderDistance().set(originalRenderDistance);
        }
        originalRenderDistance = -1;
        renderDistanceChangedNs = -1L;
    }

    /** True while a render-distance change is waiting to settle (bounded by the wall-clock guard). */
    boolean awaitingRemesh(long nowNs) {
        // Subtracting timestamps keeps the comparison valid across nanoTime wraparound; after 1.5
        // s this returns false even if remeshing is unfinished.
        return renderDistanceChangedNs >= 0L && nowNs - renderDistanceChangedNs < REMESH_WAIT_NS;
    }

    boolean probeDone() {
        return probeDone;
    }

    void markProbeDone() {
        probeDone = true;
    }

    void resetProbeTiming() {
        // Keeps probeFramesSeen, so after this the next frame only sets a new baseline and the one
        // after already yields an estimate.
        probeLastNs = -1L;
    }

    /** Initial settle to use now: the default floor, or the config value, whichever is larger. */
    int effectiveInitialSettle(int configSettle) {
        return Math.max(configSettle, INITIAL_SETTLE);
    }

    /** Per-interval settle to use now: the decided value after tuning, the config value before. */
    int effectiveIntervalSettle(int configInterval) {
        // The -1 sentinel fails the > 0 test, so the config value is used until a decision is
        // made.
        return decidedIntervalSettle > 0 ? decidedIntervalSettle : configInterval;
    }

    /**
     * Feeds the timestamp of the frame that just settled.
     * Skips the first measured interval; returns the per-frame estimate in ns,
     * or -1 if not yet valid.
     */
    long observeSettleFrame(long nowNs) {
        long out = -1L;
        if (probeLastNs > 0L) {
            probeFramesSeen++;
            // The first interval after a baseline is discarded; estimates start with the second.
            if (probeFramesSeen >= 2) {
                out = nowNs - probeLastNs;
            }
        }
        probeLastNs = nowNs;
        return out;
    }

    /**
     * Decides probe outcomes from a measured frame duration: sets the per-interval
     * settle value, and returns the tuned {@code [width, height]} to lower to,
     * or null when no lowering is needed or the floor forbids it.
     */
    int[] decideResolution(long measuredNs, int curW, int curH, long budgetNs) {
        // Slower frames get more settle frames per interval.
        double ms = measuredNs / 1_000_000.0;
        // For example, 450 ms gives 2 settle frames and 700 ms gives 3.
        decidedIntervalSettle = ms > 600.0 ? 3 : (ms > 300.0 ? 2 : 1);
        if (measuredNs > budgetNs && curW > MIN_DIMENSION && curH > MIN_DIMENSION) {
            // Pixel cost grows with area, so each side scales by the square root of the ratio,
            // with 8% margin. Budget 1 s and measured 2 s give 0.707 * 0.92 ≈ 0.65, so 3840x2160
            // becomes 2498x1404.
            double scale = Math.sqrt((double) budgetNs / measuredNs) * 0.92;
            // Masking clears the low bit, rounding down to an even size; the 1080 floor is already
            // even.
            int newW = Math.max(MIN_DIMENSION, (int) (curW * scale)) & ~1;
            int newH = Math.max(MIN_DIMENSION, (int) (curH * scale)) & ~1;
            // Returns null when clamping and rounding leave both sides unchanged.
            if (newW < curW || newH < curH) {
                return new int[]{newW, newH};
            }
        }
        return null;
    }
}
