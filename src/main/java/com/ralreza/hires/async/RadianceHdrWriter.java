/*
 * Writes a Radiance HDR file from interleaved float RGB pixels in native memory. It writes a text
 * header and a resolution line, then one 4-byte shared-exponent RGBE value per pixel, stored flat
 * with no run-length encoding.
 */
package com.ralreza.hires.async;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.lwjgl.system.MemoryUtil;

public final class RadianceHdrWriter {

    private RadianceHdrWriter() {
    }

    public static void writeLinearRgb(File file, long rgbAddr, int width, int height) throws IOException {
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file), 65536)) {
            out.write("#?RADIANCE\n".getBytes(StandardCharsets.US_ASCII));
            out.write("FORMAT=32-bit_rle_rgbe\n".getBytes(StandardCharsets.US_ASCII));
            out.write("\n".getBytes(StandardCharsets.US_ASCII));
            // "-Y height +X width" declares rows stored top to bottom, each left to right,
            // matching the row-major pixel loop below.
            out.write(("-Y " + height + " +X " + width + "\n").getBytes(StandardCharsets.US_ASCII));

            byte[] rgbe = new byte[4];
            long count = (long) width * height;
            for (long i = 0; i < count; i++) {
                long o = i * 3L * Float.BYTES;
                float r = MemoryUtil.memGetFloat(rgbAddr + o);
                float g = MemoryUtil.memGetFloat(rgbAddr + o + 4);
                float b = MemoryUtil.memGetFloat(rgbAddr + o + 8);
                encodeRgbe(r, g, b, rgbe);
                out.write(rgbe);
            }
        }
    }

    private static void encodeRgbe(float r, float g, float b, byte[] out) {
        if (r < 0) r = 0;
        if (g < 0) g = 0;
        if (b < 0) b = 0;

        float max = Math.max(r, Math.max(g, b));
        if (max < 1e-32f) {
            out[0] = 0;
            out[1] = 0;
            out[2] = 0;
            out[3] = 0;
            return;
        }

        // frexp-style exponent: max = m * 2^e with m in [0.5, 1)
        int e = Math.getExponent(max) + 1;
        // Adding 1 to getExponent puts max / 2^e in [0.5, 1), so scale = 256 / 2^e maps the
        // largest channel into [128, 256). Example: max 1.0 gives e 1, scale 128, mantissa 128 and
        // exponent byte 129. Max 0.75 gives e 0, scale 256, mantissa 192 and exponent byte 128.
        double scale = Math.scalb(256.0, -e);
        int exp = e + 128;
        // Exponents too small for the biased byte encode as black. Too large ones are capped at
        // 255, and the mantissas then clamp to 255.
        if (exp < 0) {
            out[0] = 0;
            out[1] = 0;
            out[2] = 0;
            out[3] = 0;
            return;
        }
        if (exp > 255) exp = 255;

        out[0] = (byte) clamp255((int) (r * scale));
        out[1] = (byte) clamp255((int) (g * scale));
        out[2] = (byte) clamp255((int) (b * scale));
        out[3] = (byte) exp;
    }

    private static int clamp255(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}
