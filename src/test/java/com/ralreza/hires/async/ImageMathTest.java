/*
 * Unit tests for ImageMath. The sRGB and linear conversions must round-trip all 256 codes and
 * clamp out-of-range input. The ACES tone map must clamp to 0..1 and never decrease. The exposure
 * weight must peak at 0.5 and be symmetric, and a pixel's weight must equal the product of its
 * channel weights.
 */
package com.ralreza.hires.async;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ImageMathTest {
    @Test
    void srgbAndLinearConvertBothWays() {
        assertEquals(0.0f, ImageMath.srgbToLinear(0));
        // Code 128 maps to about 0.2159 linear, within 1e-4.
        assertEquals(0.2159f, ImageMath.srgbToLinear(128), 1e-4f);
        assertEquals(1.0f, ImageMath.srgbToLinear(255), 1e-6f);
        // Every code from 0 to 255 must come back exactly after going to linear and back.
        for (int c = 0; c < 256; c++) {
            assertEquals(c, ImageMath.linearToSrgb(ImageMath.srgbToLinear(c)));
        }
        // Linear values below 0 and above 1 clamp to 0 and 255.
        assertEquals(0, ImageMath.linearToSrgb(-1.0f));
        assertEquals(255, ImageMath.linearToSrgb(4.0f));
    }

    @Test
    void acesToneMapIsMonotoneWithinUnitRange() {
        assertEquals(0.0f, ImageMath.acesToneMap(-2.0f));
        assertEquals(1.0f, ImageMath.acesToneMap(1000.0f));
        float previous = 0.0f;
        // Starting at 0.05 and growing by half each step gives 15 samples, the last near 14.6,
        // before reaching 16.
        for (float x = 0.05f; x < 16.0f; x *= 1.5f) {
            float mapped = ImageMath.acesToneMap(x);
            // Starting previous at 0 also requires the first mapped value to be non-negative.
            assertTrue(mapped >= previous && mapped <= 1.0f, x + " -> " + mapped);
            previous = mapped;
        }
    }

    @Test
    void exposureWeightPeaksAtMidGray() {
        assertEquals(1.0f, ImageMath.getWeight(0.5f));
        // 0.2 and 0.8 lie equally far from 0.5, so equal weights show symmetry.
        assertEquals(ImageMath.getWeight(0.2f), ImageMath.getWeight(0.8f), 1e-6f);
        assertTrue(ImageMath.getWeight(0.0f) < ImageMath.getWeight(0.25f) && ImageMath.getWeight(0.25f) < 1.0f);
        // The pixel weight must equal the product of its three channel weights.
        assertEquals(ImageMath.getWeight(0.1f) * ImageMath.getWeight(0.5f) * ImageMath.getWeight(0.9f),
                ImageMath.getPixelWeight(0.1f, 0.5f, 0.9f), 1e-6f);
    }
}
