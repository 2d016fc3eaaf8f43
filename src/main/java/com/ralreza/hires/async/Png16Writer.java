/*
 * Encodes a native block of big-endian 16-bit gray samples as a grayscale PNG file. writeGray16
 * fills the 13-byte IHDR body and feeds each row, with a leading filter byte, through one Deflater
 * into an in-memory IDAT buffer. Only after that does it open the file and write the signature and
 * the IHDR, IDAT and IEND chunks. writeChunk frames each chunk as length, type, data and CRC32,
 * and writeInt writes the big-endian integers.
 */
package com.ralreza.hires.async;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.lwjgl.system.MemoryUtil;

public final class Png16Writer {

    private static final byte[] SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};
    private static final int BIT_DEPTH = 16;
    private static final int COLOR_TYPE_GRAY = 0;

    private Png16Writer() {
    }

    /** Writes big-endian 16-bit gray samples (top row first) as a 16-bit grayscale PNG. */
    public static void writeGray16(File file, long grayAddr, int width, int height) throws IOException {
        // grayAddr must hold width*height*2 readable bytes: rows packed back to back, top row
        // first, each sample already big-endian, because the bytes are copied unchanged.
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream(13);
        writeInt(ihdr, width);
        writeInt(ihdr, height);
        ihdr.write(BIT_DEPTH);
        ihdr.write(COLOR_TYPE_GRAY);
        ihdr.write(0); // compression: deflate
        ihdr.write(0); // filter method 0
        ihdr.write(0); // no interlace

        int rowBytes = width * 2;
        // Index 0 is never written, so every scanline has filter type None. For example, width
        // 1708 gives 3416 sample bytes and a 3417-byte row.
        byte[] row = new byte[rowBytes + 1]; // filter byte 0 (None) + samples
        byte[] chunk = new byte[65536];
        ByteArrayOutputStream idat = new ByteArrayOutputStream(65536);
        // One Deflater spans all rows, so IDAT is a single zlib stream, the wrapped form that PNG
        // needs.
        Deflater deflater = new Deflater();
        try {
            for (int y = 0; y < height; y++) {
                // The long cast keeps y * rowBytes from overflowing int on large images.
                MemoryUtil.memByteBuffer(grayAddr + (long) y * rowBytes, rowBytes).get(row, 1, rowBytes);
                // The Deflater reads from row itself, so it is drained until it needs input before
                // the next row overwrites the array.
                deflater.setInput(row);
                while (!deflater.needsInput()) {
                    idat.write(chunk, 0, deflater.deflate(chunk));
                }
            }
            // finish and the loop below flush the buffered data and the zlib trailer.
            deflater.finish();
            while (!deflater.finished()) {
                idat.write(chunk, 0, deflater.deflate(chunk));
            }
        } finally {
            deflater.end();
        }

        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file), 65536)) {
            out.write(SIGNATURE);
            writeChunk(out, "IHDR", ihdr.toByteArray());
            writeChunk(out, "IDAT", idat.toByteArray());
            writeChunk(out, "IEND", new byte[0]);
        }
    }

    private static void writeChunk(OutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        // The length counts only the data, and the CRC covers the type and the data.
        writeInt(out, data.length);
        out.write(typeBytes);
        out.write(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(OutputStream out, int v) throws IOException {
        // write(int) keeps only the low 8 bits, so these shifts write the most significant byte
        // first: 1708 (0x6AC) becomes 00 00 06 AC.
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }
}
