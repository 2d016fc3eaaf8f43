/*
 * Unit tests for the Radiance and OpenEXR writers on a 2x1 linear RGB buffer in native memory: one
 * pixel (1.0, 0.5, 0.25) and one black pixel. They check exact header bytes, RGBE bytes, the EXR
 * magic number and version, the data window, the offset table and half-float channel rows.
 */
package com.ralreza.hires.async;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.system.MemoryUtil;

class HdrWritersTest {
    /**
     * Off-heap memory from memAllocFloat, freed after each test because the garbage collector does
     * not reclaim it.
     */
    private FloatBuffer pixels;

    @BeforeEach
    void twoPixels() {
        // flip resets the position to 0 after put, because memAddress gives the address at the
        // current position and would otherwise point past the six floats.
        pixels = MemoryUtil.memAllocFloat(6).put(new float[]{1.0f, 0.5f, 0.25f, 0.0f, 0.0f, 0.0f}).flip();
    }

    @AfterEach
    void free() {
        MemoryUtil.memFree(pixels);
    }

    @Test
    void radianceHasHeaderAndRgbePixels() throws IOException {
        File file = File.createTempFile("hires", ".hdr");
        // Width 2, height 1.
        RadianceHdrWriter.writeLinearRgb(file, MemoryUtil.memAddress(pixels), 2, 1);
        byte[] bytes = Files.readAllBytes(file.toPath());
        String header = "#?RADIANCE\nFORMAT=32-bit_rle_rgbe\n\n-Y 1 +X 2\n";
        assertEquals(header, new String(bytes, 0, header.length(), StandardCharsets.US_ASCII));
        byte[] rgbe = new byte[8];
        // Copies the two 4-byte RGBE pixels that follow the header.
        System.arraycopy(bytes, header.length(), rgbe, 0, 8);
        // 1.0 = 128/256 * 2^1: mantissas 128, 64, 32 with exponent 1 + 128; black is all zero
        assertArrayEquals(new byte[]{(byte) 128, 64, 32, (byte) 129, 0, 0, 0, 0}, rgbe);
        // The file ends right after the two pixels.
        assertEquals(header.length() + 8, bytes.length);
    }

    @Test
    void exrHasMagicOffsetsAndHalfChannelsInBgrOrder() throws IOException {
        File file = File.createTempFile("hires", ".exr");
        OpenExrWriter.writeHalfRgb(file, MemoryUtil.memAddress(pixels), 2, 1);
        ByteBuffer exr = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(20000630, exr.getInt(0));
        // Bytes 4 to 7 hold the version field, here 2.
        assertEquals(2, exr.getInt(4));
        String text = new String(exr.array(), StandardCharsets.ISO_8859_1);
        // The 17 bytes skip the name and type strings with their terminators. window holds the box
        // size 16, followed by xMin, yMin, xMax, yMax = 0, 0, 1, 0, an inclusive 2x1 box.
        int window = text.indexOf("dataWindow\0box2i\0") + 17;
        assertEquals(16, exr.getInt(window));
        assertArrayEquals(new int[]{0, 0, 1, 0},
                new int[]{exr.getInt(window + 4), exr.getInt(window + 8), exr.getInt(window + 12), exr.getInt(window + 16)});

        // "screenWindowWidth\0float\0" is 24 bytes, plus a 4-byte size, a 4-byte float and the one
        // zero byte that ends the header. So the offset table starts there, as long as this
        // attribute comes last.
        int headerEnd = text.indexOf("screenWindowWidth\0float\0") + 24 + 4 + 4 + 1;
        long block = exr.getLong(headerEnd);
        // The only table entry points just past the 8-byte table itself.
        assertEquals(headerEnd + 8, block);
        assertEquals(0, exr.getInt((int) block));
        // The block starts with row y = 0 and a data size of 12: 2 pixels * 3 channels * 2 bytes.
        assertEquals(12, exr.getInt((int) block + 4));
        int data = (int) block + 8;
        // B row, G row, R row of two halves each: 0.25, 0.5, 1.0 for the first pixel, zero for the second
        assertArrayEquals(new short[]{0x3400, 0, 0x3800, 0, 0x3C00, 0},
                new short[]{exr.getShort(data), exr.getShort(data + 2), exr.getShort(data + 4),
                        exr.getShort(data + 6), exr.getShort(data + 8), exr.getShort(data + 10)});
        // Nothing follows the single block's 12 data bytes.
        assertEquals(data + 12, exr.capacity());
    }
}
