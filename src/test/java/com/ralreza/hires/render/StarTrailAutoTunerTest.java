/*
 * Feeds StarTrailAutoTuner nanosecond timestamps and frame times: observeSettleFrame turns
 * timestamps into intervals, decideResolution weighs a frame time against BUDGET and may return a
 * smaller even size, and earlier decideResolution calls change what the settle getters return.
 */
package com.ralreza.hires.render;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class StarTrailAutoTunerTest {
    private static final long MS = 1_000_000L;
    private static final long BUDGET = 1400 * MS;

    @Test
    void observeSettleFrameSkipsTheFirstInterval() {
        StarTrailAutoTuner tuner = new StarTrailAutoTuner();
        assertEquals(-1L, tuner.observeSettleFrame(1000 * MS));
        // The 100 ms between the first two timestamps is dropped; 250 ms is the first interval
        // reported.
        assertEquals(-1L, tuner.observeSettleFrame(1100 * MS));
        assertEquals(250 * MS, tuner.observeSettleFrame(1350 * MS));
        // After a reset the next interval is reported at once, without the skipped interval seen
        // after construction.
        tuner.resetProbeTiming();
        assertEquals(-1L, tuner.observeSettleFrame(2000 * MS));
        assertEquals(40 * MS, tuner.observeSettleFrame(2040 * MS));
    }

    @Test
    void settleStepsFollowTheMeasuredFrameTime() {
        StarTrailAutoTuner tuner = new StarTrailAutoTuner();
        assertEquals(12, tuner.effectiveInitialSettle(3));
        assertEquals(20, tuner.effectiveInitialSettle(20));
        assertEquals(5, tuner.effectiveIntervalSettle(5));
        long[] measured = {200 * MS, 400 * MS, 700 * MS};
        int[] settle = {1, 2, 3};
        // Under budget the size stays (null), but the interval settle of 5 drops to 1, 2, then 3
        // as frame time grows from 200 to 700 ms.
        for (int i = 0; i < measured.length; i++) {
            assertNull(tuner.decideResolution(measured[i], 3840, 2160, BUDGET));
            assertEquals(settle[i], tuner.effectiveIntervalSettle(5));
        }
    }

    @Test
    void overBudgetScalesDownToEvenSizesWithA1080Floor() {
        // In the first call, 3840 × 0.6505 ≈ 2498.1 and 2160 × 0.6505 ≈ 1405.2, each taken down to
        // an even size.
        StarTrailAutoTuner tuner = new StarTrailAutoTuner();
        // sqrt(1400 / 2800) * 0.92 = 0.65
        assertArrayEquals(new int[]{2498, 1404}, tuner.decideResolution(2800 * MS, 3840, 2160, BUDGET));
        // A scale of about 0.34 would give 688×413, so both sides stop at 1080.
        assertArrayEquals(new int[]{1080, 1080}, tuner.decideResolution(10_000 * MS, 2000, 1200, BUDGET));
        // Even far over budget, a frame whose height already sits at 1080 is expected to give
        // null.
        assertNull(tuner.decideResolution(10_000 * MS, 1920, 1080, BUDGET));
    }
}
