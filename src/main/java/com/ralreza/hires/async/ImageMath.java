/*
 * Static colour helpers: sRGB to linear through a precomputed 256-entry table, linear back to
 * clamped 8-bit sRGB, a rational tone curve, and a bell-shaped weight that favours mid-range
 * values.
 */
package com.ralreza.hires.async;

final class ImageMath {

    private ImageMath() {
    }

    private static final float[] SRGB_TO_LINEAR = new float[256];

    static {
        for (int c = 0; c < 256; c++) {
            float x = c / 255.0f;
            SRGB_TO_LINEAR[c] = x <= 0.04045f ? x / 12.92f : (float) Math.pow((x + 0.055f) / 1.055f, 2.4f);
        }
    }

    static float srgbToLinear(int c) {
        return SRGB_TO_LINEAR[c & 0xFF];
    }

    static int linearToSrgb(float x) {
        float s = x <= 0.0031308f ? x * 12.92f : 1.055f * (float) Math.pow(x, 1.0f / 2.4f) - 0.055f;
        int c = Math.round(s * 255.0f);
        return Math.clamp(c, 0, 255);
    }

    /**
     * Example: x = 1.0 gives 2.54 / 3.16 ≈ 0.80. Non-positive input returns 0, and results are
     * clamped to [0, 1].
     */
    static float acesToneMap(float x) {
        if (x <= 0.0f) return 0.0f;
        float a = 2.51f, b = 0.03f, c = 2.43f, d = 0.59f, e = 0.14f;
        float val = (x * (a * x + b)) / (x * (c * x + d) + e);
        return Math.clamp(val, 0.0f, 1.0f);
    }

    /**
     * Peaks at 1 for val = 0.5 and falls to exp(-3.125) ≈ 0.044 at 0 or 1.
     */
    static float getWeight(float val) {
        float diff = val - 0.5f;
        return (float) Math.exp(-12.5f * diff * diff);
    }

    static float getPixelWeight(float r, float g, float b) {
        return getWeight(r) * getWeight(g) * getWeight(b);
    }
}
