/*
 * Checks how HiResConfig.load turns the JSON at FILE into settings: no file or unparsable JSON
 * gives defaults, out-of-range numbers are clamped, and some flag pairs are switched off. Each
 * test starts with FILE deleted, and loadFrom overwrites it before each load, so every assertion
 * sees only the JSON just written.
 */
package com.ralreza.hires.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** HiResConfig reads config/hires.json from the working directory, which surefire sets to target/test-work. */
class HiResConfigTest {
    private static final Path FILE = Path.of("config/hires.json");

    @BeforeEach
    void noFile() throws IOException {
        // Without this, a file left by an earlier test would be loaded instead of the missing-file
        // defaults.
        Files.deleteIfExists(FILE);
    }

    private static HiResConfig loadFrom(String json) throws IOException {
        // The config folder may not exist yet under the working directory.
        Files.createDirectories(FILE.getParent());
        Files.writeString(FILE, json);
        return HiResConfig.load();
    }

    @Test
    void missingOrMalformedFileGivesDefaults() throws IOException {
        HiResConfig config = HiResConfig.load();
        // Loading with no file is expected to create FILE as well as return defaults.
        assertTrue(Files.exists(FILE));
        assertEquals(2, config.resolutionMultiplier);
        assertEquals(HiResConfig.PrefixType.HIRES, config.prefix);

        // The JSON stops mid-object, so the 3 it holds must be ignored and the default 2 returned.
        assertEquals(2, loadFrom("{\"resolutionMultiplier\": 3, \"settleFrames\": ").resolutionMultiplier);
    }

    @Test
    void outOfRangeValuesAreClamped() throws IOException {
        HiResConfig config = loadFrom("{\"resolutionMultiplier\": 20, \"settleFrames\": -5, \"customWidth\": 50,"
                + " \"starTrailFrames\": 1, \"hdrEvSpread\": 2.0, \"starTrailFrameBudgetMs\": 5000, \"prefix\": null}");
        // Each value lands on a bound: 20 to 8, -5 to 0, width 50 to 100, 1 trail frame to 10,
        // spread 2.0 to 0.8, 5000 ms to 1900.
        assertEquals(8, config.resolutionMultiplier);
        assertEquals(0, config.settleFrames);
        assertEquals(100, config.customWidth);
        assertEquals(10, config.starTrailFrames);
        assertEquals(0.8, config.hdrEvSpread);
        assertEquals(1900, config.starTrailFrameBudgetMs);
        assertEquals(HiResConfig.PrefixType.HIRES, config.prefix);
    }

    @Test
    void skipPngNeedsASidecarAndHdrYieldsToStarTrails() throws IOException {
        HiResConfig alone = loadFrom("{\"hdrBracketing\": true, \"hdrSkipTonemappedPng\": true, \"starTrails\": true}");
        // Without hdrExportExr the PNG skip is refused, and with starTrails on, bracketing is
        // turned off while trails stay on.
        assertFalse(alone.hdrSkipTonemappedPng);
        assertFalse(alone.hdrBracketing);
        assertTrue(alone.starTrails);

        // With the EXR sidecar and no star trails, both flags are kept.
        HiResConfig withSidecar = loadFrom("{\"hdrBracketing\": true, \"hdrSkipTonemappedPng\": true, \"hdrExportExr\": true}");
        assertTrue(withSidecar.hdrSkipTonemappedPng);
        assertTrue(withSidecar.hdrBracketing);
    }
}
