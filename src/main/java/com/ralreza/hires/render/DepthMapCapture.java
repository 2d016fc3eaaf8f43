/*
 * Saves a depth image of whatever the GPU is currently rendering. capture picks a read framebuffer
 * whose depth attachment matches the requested size, copies its whole depth buffer as floats on
 * the render thread, and hands the linearising and PNG writing to a background task. The helpers
 * checkAttachmentSize, getAttachmentParameter and readDepthPixel all query the currently bound
 * read framebuffer, so each is called right after a bind. The background task frees the readback
 * buffer, and the caller's read framebuffer binding is restored before capture returns.
 */
package com.ralreza.hires.render;

import com.ralreza.hires.HiResModClient;
import com.ralreza.hires.async.Png16Writer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ForkJoinPool;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL32;
import org.lwjgl.stb.STBImageWrite;
import org.lwjgl.system.MemoryUtil;

/**
 * Reads the active GL depth buffer and dispatches a grayscale PNG of the
 * eye-space depth.
 */
public final class DepthMapCapture {

    private DepthMapCapture() {
    }

    /**
     * Reads the current GL depth buffer and dispatches a grayscale depth map
     * to the async worker pool. Renders near-blocks as white and far-blocks
     * as black (inverted grayscale).
     */
    public static void capture(int width, int height, String captureTimestamp) {
        // Save the incoming framebuffer bindings; the read binding is restored at the end
        int incomingReadFbo = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int incomingDrawFbo = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);

        float clearDepth = GL11.glGetFloat(GL11.GL_DEPTH_CLEAR_VALUE); // Used to detect framebuffers that hold only cleared depth
        // One-float scratch buffer reused by every readDepthPixel probe during the scan; it is
        // freed in the outer finally.
        FloatBuffer pixelBuf = MemoryUtil.memAllocFloat(1);
        int targetFbo = 0;

        try {
            if (incomingDrawFbo != 0) {
                GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, incomingDrawFbo);
                if (checkAttachmentSize(width, height)) {
                    targetFbo = incomingDrawFbo;
                }
            }

            if (targetFbo == 0) {
                // Scan framebuffer names from 2047 down to 1
                int fallbackFbo = 0;
                // Names above 2047 are never examined. Each valid name is bound for reading so
                // that the attachment queries below apply to it.
                for (int i = 2047; i >= 1; i--) {
                    if (GL30.glIsFramebuffer(i)) {
                        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, i);
                        if (checkAttachmentSize(width, height)) {
                            // We keep track of the largest-ID framebuffer with a matching depth attachment as fallback
                            if (fallbackFbo == 0) fallbackFbo = i;

                            // Verify it has actual depth contents by sampling the center and a point at quarter height
                            float s1 = readDepthPixel(width / 2, height / 2, pixelBuf);
                            // Two probes lower the chance that one pixel showing sky, which still
                            // holds the clear depth, rejects a framebuffer that does contain
                            // geometry. A difference above 0.0001 from the clear value at either
                            // point counts as rendered depth.
                            float s2 = readDepthPixel(width / 2, height / 4, pixelBuf);
                            if (Math.abs(s1 - clearDepth) > 0.0001f || Math.abs(s2 - clearDepth) > 0.0001f) {
                                targetFbo = i;
                                break;
                            }
                        }
                    }
                }

                // If no framebuffer contained rendered values, fallback to the largest ID framebuffer with Depth attachment
                if (targetFbo == 0) {
                    // fallbackFbo is the first size match met in the descending scan. If it is
                    // zero, no framebuffer had a depth attachment of width by height.
                    targetFbo = fallbackFbo;
                }

                if (targetFbo == 0) {
                    // Last resort: take any framebuffer that has a depth or depth-stencil attachment
                    for (int i = 2047; i >= 1; i--) {
                        if (GL30.glIsFramebuffer(i)) {
                            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, i);
                            // This pass checks only that a depth or depth-stencil attachment
                            // exists, not its size. A type of 0 means nothing is attached there.
                            int type = getAttachmentParameter(GL30.GL_DEPTH_ATTACHMENT, GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE);
                            if (type == 0) type = getAttachmentParameter(GL30.GL_DEPTH_STENCIL_ATTACHMENT, GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE);
                            if (type != 0) {
                                targetFbo = i;
                                break;
                            }
                        }
                    }
                }
            }

        final boolean debug = HiResModClient.config.debugLogging;
        // Returning here still runs the outer finally, which restores the read binding and frees
        // the scratch buffer. No readback buffer has been allocated at this point.
        if (targetFbo == 0) {
            if (debug) {
                System.err.println("[HiRes] No active 3D world Framebuffer with a depth attachment was found!");
            }
            return;
        }

        // The scan may have left another framebuffer bound for reading, so the chosen one is bound
        // again.
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, targetFbo);

        // Read raw depth values from the selected framebuffer
        ByteBuffer buffer = MemoryUtil.memAlloc(width * height * 4);
        // Four bytes per pixel, one float each, and row 0 is the bottom row in GL's convention. A
        // 3840 by 2160 capture needs about 33 MB of native memory. From here on the async task
        // owns this buffer and frees it.
        GL11.glReadPixels(0, 0, width, height, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, buffer);

        clearDepth = GL11.glGetFloat(GL11.GL_DEPTH_CLEAR_VALUE);
        // A clear value below 0.5 is taken to mean reversed depth, where the far plane clears to
        // 0. The usual convention clears to 1.
        final boolean isReversedZ = clearDepth < 0.5f;

        if (debug) {
            System.out.println("[HiRes] Selected targetFbo=" + targetFbo + ", incomingDrawFbo=" + incomingDrawFbo +
                    ", incomingReadFbo=" + incomingReadFbo);
            System.out.println("[HiRes] clearDepth=" + clearDepth + ", isReversedZ=" + isReversedZ);
            try {
                float sample0 = buffer.getFloat(0);
                float sampleMid = buffer.getFloat(((height / 2) * width + width / 2) * 4);
                float sampleEnd = buffer.getFloat((width * height - 1) * 4);
                System.out.println("[HiRes] Raw Z samples: corner0=" + sample0 + ", center=" + sampleMid + ", end=" + sampleEnd);
            } catch (Throwable t) {
                System.err.println("[HiRes] Failed to print samples: " + t.getMessage());
            }
        }

        float far = 256f; // Default far distance in blocks
        if (HiResModClient.config.useDepthFarOverride) {
            far = HiResModClient.config.depthFarBlocks;
        } else {
            try {
                Minecraft client = Minecraft.getInstance();
                if (client != null && client.options != null && client.options.renderDistance() != null) {
                    int chunks = client.options.renderDistance().get();
                    // A render distance of 12 chunks gives a far distance of 192 blocks.
                    // Non-positive values, or any exception, leave the 256-block default.
                    if (chunks > 0) {
                        far = chunks * 16.0f;
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        // Config values are read here on the render thread and copied into final locals so the
        // lambdas below can capture them.
        final float finalFar = far;
        final boolean depth16 = HiResModClient.config.depthMap16Bit;

        // Transfer readback buffer and buffered state off the render thread
        CompletableFuture.runAsync(() -> {
            ByteBuffer grayBuffer = null;
            try {
                grayBuffer = MemoryUtil.memAlloc(width * height * (depth16 ? 2 : 1));
                // Near distance assumed by the linearisation. Output depths lie between this and
                // finalFar, in blocks.
                float near = 0.05f;

                long srcAddr = MemoryUtil.memAddress(buffer);
                long dstAddr = MemoryUtil.memAddress(grayBuffer);

                int numThreads = Math.max(1, ForkJoinPool.getCommonPoolParallelism());
                // Ceiling division spreads the rows over the pool. With height 2160 and 7 threads
                // each chunk is 309 rows, and the last one is cut off at 2160. With height 5 and 4
                // threads the chunk is 2, and the fourth task is skipped because its start, 6, is
                // past the end.
                int rowChunk = (height + numThreads - 1) / numThreads;
                List<Callable<Void>> tasks = new ArrayList<>();

                for (int t = 0; t < numThreads; t++) {
                    int yStart = t * rowChunk;
                    int yEnd = Math.min(yStart + rowChunk, height);
                    if (yStart >= yEnd) continue;

                    tasks.add(() -> {
                        for (int y = yStart; y < yEnd; y++) {
                            int rowBase = y * width;
                            // The destination row is mirrored so GL's bottom-up rows become
                            // top-down PNG rows. Each task writes its own set of rows, so the
                            // tasks need no locking.
                            int dstRowBase = (height - 1 - y) * width;

                            for (int x = 0; x < width; x++) {
                                // Read directly from the off-heap buffer
                                float rawZ = MemoryUtil.memGetFloat(srcAddr + (long) (rowBase + x) * 4);

                                float eyeSpaceZ;
                                if (isReversedZ) {
                                    // In the reversed case the eye distance is near divided by the
                                    // raw depth, so raw 0.001 gives 50 blocks. Raw values at or
                                    // below 0.000001 are treated as the far plane, which avoids
                                    // dividing by zero.
                                    eyeSpaceZ = (rawZ <= 0.000001f) ? finalFar : (near / rawZ);
                                } else {
                                    // The standard case inverts the perspective depth mapping.
                                    // With near 0.05 and far 256, raw 0.5 gives about 0.1 blocks
                                    // and raw 0.99 about 4.9 blocks, so most of the raw range
                                    // covers the first few blocks. Raw values at or above 0.999999
                                    // count as far.
                                    eyeSpaceZ = (rawZ >= 0.999999f) ? finalFar : (near * finalFar / (finalFar - rawZ * (finalFar - near)));
                                }

                                // Clamp eyeSpaceZ to [near, far]
                                eyeSpaceZ = Math.max(near, Math.min(finalFar, eyeSpaceZ));

                                // Normalise to [0,1] relative to the far distance, then invert
                                // so near maps to white and far maps to black.
                                float normalized = (eyeSpaceZ - near) / (finalFar - near);
                                // Example: 4.9 blocks with far 256 normalises to about 0.019, so
                                // inv is about 0.981 and the 8-bit gray value is 250.
                                float inv = 1.0f - normalized;

                                if (depth16) {
                                    int g16 = (int) (inv * 65535.0f);
                                    g16 = Math.max(0, Math.min(65535, g16));
                                    // Truncating and then clamping keeps each sample in range.
                                    // Each 16-bit sample is stored high byte first, then low byte.
                                    long off = (dstRowBase + x) * 2L;
                                    MemoryUtil.memPutByte(dstAddr + off, (byte) (g16 >>> 8));
                                    MemoryUtil.memPutByte(dstAddr + off + 1, (byte) g16);
                                } else {
                                    int gray = (int) (inv * 255.0f);
                                    gray = Math.max(0, Math.min(255, gray));
                                    MemoryUtil.memPutByte(dstAddr + (dstRowBase + x), (byte) gray);
                                }
                            }
                        }
                        return null;
                    });
                }

                // invokeAll blocks this worker until every row task has finished, so the gray
                // buffer is complete before it is written. On interrupt the flag is restored and
                // the code goes on to the file write.
                try {
                    ((java.util.concurrent.ExecutorService) ForkJoinPool.commonPool()).invokeAll(tasks);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }

                Minecraft client = Minecraft.getInstance();
                File dir = new File(client.gameDirectory, "screenshots");
                if (HiResModClient.config.useSubfolder) {
                    dir = new File(dir, "Hi-Res");
                }
                dir.mkdirs();

                grayBuffer.rewind();
                
                // Prefer the caller's timestamp for the file name
                String timestamp = captureTimestamp;
                if (timestamp == null || timestamp.isEmpty()) {
                    // The fallback name uses local time down to milliseconds.
                    timestamp = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss.SSS").format(new Date());
                }
                
                File file = new File(dir, "depth_" + timestamp + ".png");
                if (depth16) {
                    Png16Writer.writeGray16(
                            file, MemoryUtil.memAddress(grayBuffer), width, height);
                } else {
                    // Writes a single-channel 8-bit PNG with a row stride of width bytes, which
                    // matches the tightly packed output buffer.
                    STBImageWrite.stbi_write_png(file.getAbsolutePath(), width, height, 1, grayBuffer, width);
                }
            } catch (Throwable ignored) {
                // Depth capture failure is non-fatal; let the async thread drop silently
            } finally {
                // Both native buffers are freed here whether or not the conversion succeeded. The
                // readback buffer cannot be freed on the render thread, because this task still
                // reads it.
                MemoryUtil.memFree(buffer);
                if (grayBuffer != null) {
                    MemoryUtil.memFree(grayBuffer);
                }
            }
        });

        } finally {
            // This method changes only the read binding, so restoring it leaves the caller's
            // framebuffer bindings as they were.
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, incomingReadFbo);
            if (pixelBuf != null) {
                MemoryUtil.memFree(pixelBuf);
            }
        }
    }

    /**
     * Queries one attachment parameter of the bound read framebuffer. Any exception yields 0,
     * which callers treat as no attachment or no name.
     */
    private static int getAttachmentParameter(int attachment, int pname) {
        try {
            int[] params = new int[1];
            GL30.glGetFramebufferAttachmentParameteriv(GL30.GL_READ_FRAMEBUFFER, attachment, pname, params);
            return params[0];
        } catch (Throwable t) {
            return 0;
        }
    }

    // Checks whether the bound read framebuffer has a depth attachment matching the given width/height
    private static boolean checkAttachmentSize(int width, int height) {
        // The depth attachment is checked first, then depth-stencil. The first one whose size
        // equals width by height returns true.
        final int[] attachments = { GL30.GL_DEPTH_ATTACHMENT, GL30.GL_DEPTH_STENCIL_ATTACHMENT };
        final int[] params = new int[1];
        for (int attachment : attachments) {
            int type = getAttachmentParameter(attachment, GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE);
            if (type == GL30.GL_RENDERBUFFER) {
                int rb = getAttachmentParameter(attachment, GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME);
                if (rb != 0) {
                    // The renderbuffer binding is saved and restored around the size query.
                    int currentRb = GL11.glGetInteger(GL30.GL_RENDERBUFFER_BINDING);
                    GL30.glBindRenderbuffer(GL30.GL_RENDERBUFFER, rb);
                    GL30.glGetRenderbufferParameteriv(GL30.GL_RENDERBUFFER, GL30.GL_RENDERBUFFER_WIDTH, params);
                    int w = params[0];
                    GL30.glGetRenderbufferParameteriv(GL30.GL_RENDERBUFFER, GL30.GL_RENDERBUFFER_HEIGHT, params);
                    int h = params[0];
                    GL30.glBindRenderbuffer(GL30.GL_RENDERBUFFER, currentRb);
                    if (w == width && h == height) {
                        return true;
                    }
                }
            } else if (type == GL11.GL_TEXTURE) {
                int tex = getAttachmentParameter(attachment, GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME);
                if (tex != 0) {
                    // The attachment does not tell which texture target the texture uses. So it is
                    // bound as 2D, then multisample, then rectangle, until one reports a positive
                    // size, and the active unit's previous bindings for all three targets are
                    // restored afterwards.
                    int current2D = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
                    int currentMS = GL11.glGetInteger(GL32.GL_TEXTURE_BINDING_2D_MULTISAMPLE);
                    int currentRect = GL11.glGetInteger(GL31.GL_TEXTURE_BINDING_RECTANGLE);
                    int w = 0;
                    int h = 0;
                    try {
                        GL11.glBindTexture(GL11.GL_TEXTURE_2D, tex);
                        GL11.glGetTexLevelParameteriv(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH, params);
                        w = params[0];
                        GL11.glGetTexLevelParameteriv(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT, params);
                        h = params[0];
                    } catch (Throwable ignored) {}
                    if (w <= 0 || h <= 0) {
                        try {
                            GL11.glBindTexture(GL32.GL_TEXTURE_2D_MULTISAMPLE, tex);
                            GL11.glGetTexLevelParameteriv(GL32.GL_TEXTURE_2D_MULTISAMPLE, 0, GL11.GL_TEXTURE_WIDTH, params);
                            w = params[0];
                            GL11.glGetTexLevelParameteriv(GL32.GL_TEXTURE_2D_MULTISAMPLE, 0, GL11.GL_TEXTURE_HEIGHT, params);
                            h = params[0];
                        } catch (Throwable ignored) {}
                    }
                    if (w <= 0 || h <= 0) {
                        try {
                            GL11.glBindTexture(GL31.GL_TEXTURE_RECTANGLE, tex);
                            GL11.glGetTexLevelParameteriv(GL31.GL_TEXTURE_RECTANGLE, 0, GL11.GL_TEXTURE_WIDTH, params);
                            w = params[0];
                            GL11.glGetTexLevelParameteriv(GL31.GL_TEXTURE_RECTANGLE, 0, GL11.GL_TEXTURE_HEIGHT, params);
                            h = params[0];
                        } catch (Throwable ignored) {}
                    }
                    GL11.glBindTexture(GL11.GL_TEXTURE_2D, current2D);
                    GL11.glBindTexture(GL32.GL_TEXTURE_2D_MULTISAMPLE, currentMS);
                    GL11.glBindTexture(GL31.GL_TEXTURE_RECTANGLE, currentRect);

                    if (w == width && h == height) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Reads one depth float at window coordinates x, y of the bound read framebuffer. clear()
     * resets the position so the value lands at index 0.
     */
    private static float readDepthPixel(int x, int y, FloatBuffer pixelBuf) {
        pixelBuf.clear();
        try {
            GL11.glReadPixels(x, y, 1, 1, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, pixelBuf);
            return pixelBuf.get(0);
        } catch (Throwable t) {
            // GL error (e.g. invalid FBO state): report the pixel as far depth instead of failing the scan
            return 1.0f;
        }
    }
}
