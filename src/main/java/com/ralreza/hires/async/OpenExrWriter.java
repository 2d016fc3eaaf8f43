/*
 * Writes an uncompressed single-part scanline OpenEXR file from interleaved 32-bit float RGB
 * pixels in native memory, storing each channel as half floats. The layout is the magic and
 * version ints, the header from buildHeader, an offset table with one 8-byte entry per row, then
 * one block per row. Every integer is written little-endian by the helper methods.
 */
package com.ralreza.hires.async;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.lwjgl.system.MemoryUtil;

public final class OpenExrWriter {

    private static final int MAGIC = 20000630;
    private static final int VERSION = 2;
    private static final int PIXELTYPE_HALF = 1;

    private OpenExrWriter() {
    }

    /**
     * rgbAddr must point at width * height * 3 floats in row-major order, 12 bytes per pixel.
     */
    public static void writeHalfRgb(File file, long rgbAddr, int width, int height) throws IOException {
        byte[] header = buildHeader(width, height);

        int channelRowBytes = width * 2;
        int dataSize = 3 * channelRowBytes;
        // Each block holds a 4-byte row index and a 4-byte size before its data. Example: width 4
        // gives channelRowBytes 8, dataSize 24 and blockStride 32.
        long blockStride = 8L + dataSize;
        // The 8 covers the magic and version ints ahead of the header, and the offset table adds
        // height * 8 bytes. Blocks start right after the table, and the offsets hold only while
        // nothing else is written between blocks.
        long firstBlockOffset = 8L + header.length + (long) height * 8L;

        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file), 65536)) {
            writeInt(out, MAGIC);
            // No long-names / no flags: single-part scanline file.
            writeInt(out, VERSION);
            out.write(header);

            for (int y = 0; y < height; y++) {
                writeLong(out, firstBlockOffset + (long) y * blockStride);
            }

            byte[] rowB = new byte[channelRowBytes];
            byte[] rowG = new byte[channelRowBytes];
            byte[] rowR = new byte[channelRowBytes];

            for (int y = 0; y < height; y++) {
                long rowBase = rgbAddr + (long) y * width * 3L * Float.BYTES;
                for (int x = 0; x < width; x++) {
                    long o = rowBase + x * 3L * Float.BYTES;
                    // floatToFloat16 rounds each value to half precision, and magnitudes beyond
                    // the half range become infinity.
                    short hr = Float.floatToFloat16(MemoryUtil.memGetFloat(o));
                    short hg = Float.floatToFloat16(MemoryUtil.memGetFloat(o + 4));
                    short hb = Float.floatToFloat16(MemoryUtil.memGetFloat(o + 8));
                    putShortLE(rowB, x * 2, hb);
                    putShortLE(rowG, x * 2, hg);
                    putShortLE(rowR, x * 2, hr);
                }

                writeInt(out, y);
                writeInt(out, dataSize);
                // Channel data inside a block follows the channel list order, so this B, G, R
                // order must match buildHeader.
                out.write(rowB);
                out.write(rowG);
                out.write(rowR);
            }
        }
    }

    private static byte[] buildHeader(int width, int height) throws IOException {
        ByteArrayOutputStream h = new ByteArrayOutputStream(256);

        ByteArrayOutputStream ch = new ByteArrayOutputStream(64);
        // Channels are listed in alphabetical order, as OpenEXR requires. Each entry is the name,
        // a null, the pixel type, the pLinear byte, three reserved zero bytes and the x and y
        // sampling.
        for (String name : new String[]{"B", "G", "R"}) {
            ch.write(name.getBytes(StandardCharsets.US_ASCII));
            ch.write(0);
            writeInt(ch, PIXELTYPE_HALF);
            ch.write(1);       // pLinear
            ch.write(0);
            ch.write(0);
            ch.write(0);
            writeInt(ch, 1);   // xSampling
            writeInt(ch, 1);   // ySampling
        }
        ch.write(0);
        writeAttr(h, "channels", "chlist", ch.toByteArray());

        // Compression 0 means none, which is what the raw row blocks written by writeHalfRgb
        // assume.
        writeAttr(h, "compression", "compression", new byte[]{0});

        // box2i is xMin, yMin, xMax, yMax, so a 4 by 3 image gives (0, 0, 3, 2). The same bytes
        // serve as both the data window and the display window.
        ByteArrayOutputStream box = new ByteArrayOutputStream(16);
        writeInt(box, 0);
        writeInt(box, 0);
        writeInt(box, width - 1);
        writeInt(box, height - 1);
        byte[] boxBytes = box.toByteArray();
        writeAttr(h, "dataWindow", "box2i", boxBytes);
        writeAttr(h, "displayWindow", "box2i", boxBytes);

        // Line order 0 means increasing y, matching the top-to-bottom order of the block loop.
        writeAttr(h, "lineOrder", "lineOrder", new byte[]{0});
        writeAttr(h, "pixelAspectRatio", "float", floatBytes(1.0f));

        ByteArrayOutputStream swc = new ByteArrayOutputStream(8);
        swc.write(floatBytes(0.0f));
        swc.write(floatBytes(0.0f));
        writeAttr(h, "screenWindowCenter", "v2f", swc.toByteArray());
        writeAttr(h, "screenWindowWidth", "float", floatBytes(1.0f));

        h.write(0); // end of header
        return h.toByteArray();
    }

    private static void writeAttr(OutputStream out, String name, String type, byte[] value) throws IOException {
        out.write(name.getBytes(StandardCharsets.US_ASCII));
        out.write(0);
        out.write(type.getBytes(StandardCharsets.US_ASCII));
        out.write(0);
        writeInt(out, value.length);
        out.write(value);
    }

    private static byte[] floatBytes(float f) {
        int bits = Float.floatToIntBits(f);
        return new byte[]{(byte) bits, (byte) (bits >>> 8), (byte) (bits >>> 16), (byte) (bits >>> 24)};
    }

    private static void putShortLE(byte[] buf, int off, short v) {
        buf[off] = (byte) v;
        buf[off + 1] = (byte) (v >>> 8);
    }

    private static void writeInt(OutputStream out, int v) throws IOException {
        out.write(v);
        out.write(v >>> 8);
        out.write(v >>> 16);
        out.write(v >>> 24);
    }

    private static void writeLong(OutputStream out, long v) throws IOException {
        for (int i = 0; i < 8; i++) {
            out.write((int) (v >>> (i * 8)));
        }
    }
}
