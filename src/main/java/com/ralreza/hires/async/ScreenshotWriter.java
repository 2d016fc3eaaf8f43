/*
 * Captures frames from the game's main render target into two persistently mapped pixel pack
 * buffers and passes finished frames to one background writer thread. That thread saves them as
 * plain PNGs, as tone-mapped merges of three exposures, or as a star-trail composite.
 * Rendering-thread calls come in a fixed order: startSession sizes and creates the GL objects,
 * captureFrameAsync runs once per frame and copies out the previous frame once its fence signals,
 * and flushFinalFrame drains the last frame and tears the GL objects down. LOCK guards the GL-side
 * buffers and the frame counter. PROCESS_LOCK guards the session ids, the pending exposures and
 * the star-trail accumulator that writer tasks read. A session id captured at dispatch lets frames
 * from a replaced or cancelled session be dropped.
 */
package com.ralreza.hires.async;

import com.ralreza.hires.HiResModClient;
import com.ralreza.hires.render.HighResFramebuffer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.network.chat.Component;

public class ScreenshotWriter {
    /**
     * A single daemon thread, so writer tasks and the queued accumulator frees run one at a time
     * in submission order, and this thread does not keep the JVM running at exit.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "HiRes-ScreenshotWriter");
        t.setDaemon(true);
        return t;
    });

    /**
     * Held by the render-thread entry points around all PBO, fence, framebuffer and frame-index
     * state.
     */
    public static final Object LOCK = new Object();
    /**
     * Guards the session ids, the capture size, the pending exposures and the accumulator. The
     * star-trail writer path holds it for a whole blend, so startSession waits here until a
     * running blend finishes before it changes the size.
     */
    private static final Object PROCESS_LOCK = new Object();

    /**
     * Source of reusable native byte buffers for CPU copies of frames and for output images.
     * Buffers taken here are handed back with releaseBuffer once a frame is written or dropped.
     */
    private static final NativeBufferPool BUFFER_POOL = new NativeBufferPool(6);

    private static ByteBuffer acquireBuffer(int size) {
        return BUFFER_POOL.acquire(size);
    }

    private static void releaseBuffer(ByteBuffer buffer) {
        BUFFER_POOL.release(buffer);
    }

    private static void freePool() {
        BUFFER_POOL.free();
    }

    /**
     * The star-trail running result, stored as three linear floats per pixel. It is created from
     * the first frame of a session and freed after the final PNG, or on the writer thread after
     * startSession or cancel.
     */
    private static FloatBuffer accumulatorBuffer = null;
    /**
     * Session capture size in pixels. The PBOs and the CPU copies each use width*height*4 bytes of
     * RGBA8, so 1920x1080 needs 8,294,400 bytes per buffer.
     */
    private static int accumWidth = 0;
    private static int accumHeight = 0;

    /**
     * Incremented by each startSession. Frames carry the id that was current when they were
     * dispatched, and a mismatch marks them as stale.
     */
    private static volatile long activeSessionId = 0;
    /**
     * Set to the active id by cancel. It starts at -1, and ids start at 0 and only grow, so no
     * session counts as cancelled until cancel runs.
     */
    private static volatile long cancelledSessionId = -1;

    /**
     * The first two exposures of a bracket (steps 0 and 1), waiting for step 2. They are held here
     * until step 2 hands them to a writer task or they are released.
     */
    private static ByteBuffer hdrFrame0 = null;
    private static ByteBuffer hdrFrame1 = null;

    /**
     * Appended after the timestamp in output file names. It is read when a frame is dispatched, so
     * a change affects only frames dispatched afterwards.
     */
    public static volatile String batchSuffix = "";

    // GPU
    private static int[] pboIds = null;
    /**
     * CPU views of the two PBOs, mapped once for the session with persistent and coherent flags,
     * so each frame is read without remapping.
     */
    private static ByteBuffer[] mappedBuffers = null;
    /**
     * One GPU fence per PBO, created right after that PBO's readback is issued. The value 0 means
     * no fence exists.
     */
    private static long[] syncFences = null;
    /**
     * The step recorded when each PBO was filled. A PBO's contents are dispatched one call later,
     * so the step has to travel with the buffer and not with the current call.
     */
    private static int[] pboHdrSteps = null;
    /**
     * Number of captures in this session. Its parity picks the PBO to fill, so successive captures
     * alternate between PBO 0 and PBO 1.
     */
    private static int currentFrameIndex = 0;
    /**
     * Framebuffer used to attach the render target's color texture as the readback source. It is 0
     * when none exists.
     */
    private static int readFboId = 0;

    /**
     * Must run on the thread that owns the GL context, before any capture at this size, because it
     * creates framebuffers and buffers and maps them.
     */
    public static void startSession(int width, int height) {
        // Empties the buffer pool before the new session's buffers are sized. This runs outside
        // both locks.
        freePool();
        synchronized (LOCK) {
            // A running writer task holds PROCESS_LOCK and reads the session and its size throughout.
            synchronized (PROCESS_LOCK) {
                // Bumping the id makes frames dispatched under the old id fail the session checks
                // in dispatchProcessFrame and in the star-trail writer path.
                activeSessionId++;
                accumWidth = width;
                accumHeight = height;
                // Leftover exposures from the old session go back to the pool. The nested
                // PROCESS_LOCK inside is allowed because Java monitors are reentrant.
                cleanupHdrBuffers();
            }
            // Reset so the first capture fills PBO 0 and dispatches nothing.
            currentFrameIndex = 0;

            // A framebuffer left from an earlier session is deleted before a new one is generated.
            if (readFboId != 0) {
                org.lwjgl.opengl.GL30C.glDeleteFramebuffers(readFboId);
                readFboId = 0;
            }
            readFboId = org.lwjgl.opengl.GL30C.glGenFramebuffers();
        }

        // This is int arithmetic, so width*height*4 must stay below 2^31. For example, 32768 x
        // 16384 x 4 equals 2^31 and wraps to a negative size.
        int size = width * height * 4;

        // Two PBOs let one readback be in flight on the GPU while the other buffer is being copied
        // out.
        pboIds = new int[2];
        mappedBuffers = new ByteBuffer[2];
        syncFences = new long[2];
        pboHdrSteps = new int[2];
        pboIds[0] = org.lwjgl.opengl.GL15C.glGenBuffers();
        pboIds[1] = org.lwjgl.opengl.GL15C.glGenBuffers();
        for (int i = 0; i < 2; i++) {
            org.lwjgl.opengl.GL15C.glBindBuffer(org.lwjgl.opengl.GL21C.GL_PIXEL_PACK_BUFFER, pboIds[i]);
            // Immutable storage with these flags is required for the persistent mapping below. The
            // mapping stays valid for the whole session and shows GPU writes once the fence has
            // signalled.
            org.lwjgl.opengl.GL44C.glBufferStorage(org.lwjgl.opengl.GL21C.GL_PIXEL_PACK_BUFFER, size,
                    org.lwjgl.opengl.GL30C.GL_MAP_READ_BIT | org.lwjgl.opengl.GL44C.GL_MAP_PERSISTENT_BIT
                            | org.lwjgl.opengl.GL44C.GL_MAP_COHERENT_BIT);
            // The mapping flags must match the storage flags exactly, or the persistent mapping is
            // refused.
            mappedBuffers[i] = org.lwjgl.opengl.GL44C.glMapBufferRange(
                    org.lwjgl.opengl.GL21C.GL_PIXEL_PACK_BUFFER, 0, size,
                    org.lwjgl.opengl.GL30C.GL_MAP_READ_BIT | org.lwjgl.opengl.GL44C.GL_MAP_PERSISTENT_BIT
                            | org.lwjgl.opengl.GL44C.GL_MAP_COHERENT_BIT);
        }
        // While a pack buffer is bound, any glReadPixels elsewhere would write into that PBO
        // instead of client memory, so the binding is cleared here.
        org.lwjgl.opengl.GL15C.glBindBuffer(org.lwjgl.opengl.GL21C.GL_PIXEL_PACK_BUFFER, 0);
        // Queued on the writer thread, so it runs only after every writer task already queued. The
        // old accumulator is therefore freed only once earlier star-trail frames have finished
        // with it.
        EXECUTOR.execute(() -> {
            synchronized (PROCESS_LOCK) {
                if (accumulatorBuffer != null) {
                    org.lwjgl.system.MemoryUtil.memFree(accumulatorBuffer);
                    accumulatorBuffer = null;
                }
            }
        });
    }

    /**
     * Marks the current session as cancelled. Later exposure dispatches and queued star-trail
     * tasks for that session see the match and release their frame instead of using it.
     */
    public static void cancel() {
        synchronized (LOCK) {
            cancelledSessionId = activeSessionId;
        }
        // Runs outside LOCK and takes PROCESS_LOCK itself.
        cleanupHdrBuffers();

        // Freed on the writer thread for the same ordering reason as in startSession.
        EXECUTOR.execute(() -> {
            synchronized (PROCESS_LOCK) {
                if (accumulatorBuffer != null) {
                    org.lwjgl.system.MemoryUtil.memFree(accumulatorBuffer);
                    accumulatorBuffer = null;
                }
            }
        });
    }

    /**
     * Releases the session's GL objects and must run on the GL thread. flushFinalFrame also calls
     * it while already holding LOCK, which is simply re-entered.
     */
    public static void cleanupPbos() {
        synchronized (LOCK) {
            if (readFboId != 0) {
                org.lwjgl.opengl.GL30C.glDeleteFramebuffers(readFboId);
                readFboId = 0;
            }
            if (pboIds != null) {
                for (int i = 0; i < 2; i++) {
                    if (pboIds[i] != 0) {
                        org.lwjgl.opengl.GL15C.glBindBuffer(org.lwjgl.opengl.GL21C.GL_PIXEL_PACK_BUFFER, pboIds[i]);
                        // An unmap failure is ignored so that the buffer and its fence are still
                        // deleted.
                        try {
                            org.lwjgl.opengl.GL15C.glUnmapBuffer(org.lwjgl.opengl.GL21C.GL_PIXEL_PACK_BUFFER);
                        } catch (Throwable ignored) {
                        }
                        org.lwjgl.opengl.GL15C.glDeleteBuffers(pboIds[i]);
                    }
                    if (syncFences != null && syncFences[i] != 0) {
                        org.lwjgl.opengl.GL32C.glDeleteSync(syncFences[i]);
                        syncFences[i] = 0;
                    }
                }
                org.lwjgl.opengl.GL15C.glBindBuffer(org.lwjgl.opengl.GL21C.GL_PIXEL_PACK_BUFFER, 0);
                // Once pboIds is null, captureFrameAsync and flushFinalFrame return at once until
                // the next startSession.
                pboIds = null;
                mappedBuffers = null;
                syncFences = null;
                pboHdrSteps = null;
            }
            currentFrameIndex = 0;
        }
        // Empties the pool after teardown. This runs outside LOCK.
        freePool();
    }

    /**
     * Returns both pending exposures to the pool. It can be called from either thread because it
     * takes PROCESS_LOCK.
     */
    private static void cleanupHdrBuffers() {
        synchronized (PROCESS_LOCK) {
            if (hdrFrame0 != null) {
                releaseBuffer(hdrFrame0);
                hdrFrame0 = null;
            }
            if (hdrFrame1 != null) {
                releaseBuffer(hdrFrame1);
                hdrFrame1 = null;
            }
        }
    }

    /**
     * Issues a readback of the current frame into one PBO. From the second call on, it also copies
     * out the other PBO and dispatches it, so each frame reaches the writer one call late. At
     * index 0 the read goes to PBO 0 and nothing is dispatched. At index 1 the read goes to PBO 1,
     * and PBO 0's pixels are dispatched with the step stored at call 0.
     */
    public static void captureFrameAsync(boolean isFinal, int hdrStep) {
        synchronized (LOCK) {
            if (pboIds == null)
                return;

            // With two buffers, (index + 1) % 2 is the buffer filled by the previous call: index 5
            // writes PBO 1 and reads back PBO 0.
            int pboIndex = currentFrameIndex % 2;
            int prevPboIndex = (currentFrameIndex + 1) % 2;

            // Store Step
            pboHdrSteps[pboIndex] = hdrStep;

            // Read once, so all logging within this call follows the same setting.
            boolean debug = HiResModClient.config.debugLogging;
            // Saved so that the caller's read framebuffer binding can be restored after the
            // readback.
            int prevReadFbo = 0;
            boolean boundTarget = false;

            // Any failure while finding or attaching the texture is caught. boundTarget then stays
            // false, and the readback uses whatever read framebuffer is already bound.
            try {
                net.minecraft.client.Minecraft client = net.minecraft.client.Minecraft.getInstance();
                if (client != null && client.gameRenderer != null) {
                    com.mojang.blaze3d.pipeline.RenderTarget target = client.gameRenderer.mainRenderTarget();
                    if (debug)
                        System.out.println("[HiRes] mainRenderTarget=" + target);
                    if (target != null) {
                        com.mojang.blaze3d.textures.GpuTexture colorTexture = target.getColorTexture();
                        if (debug)
                            System.out.println("[HiRes] colorTexture="
                                    + (colorTexture == null ? "null" : colorTexture.getClass().getName()));
                        // Only an OpenGL-backed texture exposes a GL name that can be attached.
                        // Any other texture type leaves the read source unchanged.
                        if (colorTexture instanceof com.mojang.blaze3d.opengl.GlTexture glTexture) {
                            int textureId = glTexture.glId();

                            prevReadFbo = org.lwjgl.opengl.GL11C
                                    .glGetInteger(org.lwjgl.opengl.GL30C.GL_READ_FRAMEBUFFER_BINDING);
                            org.lwjgl.opengl.GL30C.glBindFramebuffer(org.lwjgl.opengl.GL30C.GL_READ_FRAMEBUFFER,
                                    readFboId);
                            // Attaches mip level 0 of the color texture as the only color
                            // attachment of the private framebuffer.
                            org.lwjgl.opengl.GL30C.glFramebufferTexture2D(org.lwjgl.opengl.GL30C.GL_READ_FRAMEBUFFER,
                                    org.lwjgl.opengl.GL30C.GL_COLOR_ATTACHMENT0, org.lwjgl.opengl.GL11C.GL_TEXTURE_2D,
                                    textureId, 0);

                            boundTarget = true;
                            if (debug) {
                                System.out.println(
                                        "[HiRes] Bound target successfully. readFboId=" + readFboId + ", textureId="
                                                + textureId + ", prevReadFbo=" + prevReadFbo);
                            }
                        } else if (colorTexture != null && debug) {
                            System.out.println("[HiRes] colorTexture is not GlTexture, it is: "
                                    + colorTexture.getClass().getName());
                        }
                    }
                } else if (debug) {
                    System.out.println("[HiRes] client or gameRenderer is null!");
                }
            } catch (Throwable t) {
                if (debug) {
                    System.err.println("Failed to bind high-res render target FBO for screenshot: " + t.getMessage());
                }
            }

            // With a pack buffer bound, the final 0L argument is a byte offset into that PBO. The
            // pixels go to GPU memory, and the call does not have to wait for them to arrive.
            org.lwjgl.opengl.GL15C.glBindBuffer(org.lwjgl.opengl.GL21C.GL_PIXEL_PACK_BUFFER, pboIds[pboIndex]);

            // OpenGL's origin is the bottom-left corner, so rows arrive bottom-up and the writer
            // flips them later.
            org.lwjgl.opengl.GL11C.glReadPixels(0, 0, accumWidth, accumHeight,
                    org.lwjgl.opengl.GL11C.GL_RGBA, org.lwjgl.opengl.GL11C.GL_UNSIGNED_BYTE, 0L);

            // Restores the read framebuffer that was bound before, but only if this call changed
            // it.
            if (boundTarget) {
                org.lwjgl.opengl.GL30C.glBindFramebuffer(org.lwjgl.opengl.GL30C.GL_READ_FRAMEBUFFER, prevReadFbo);
            }
            // The old fence for this PBO is deleted before it is replaced, so each PBO has at most
            // one live fence.
            if (syncFences[pboIndex] != 0) {
                org.lwjgl.opengl.GL32C.glDeleteSync(syncFences[pboIndex]);
            }
            // This fence signals once the readback just issued has completed on the GPU.
            syncFences[pboIndex] = org.lwjgl.opengl.GL32C.glFenceSync(org.lwjgl.opengl.GL32C.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
            if (currentFrameIndex > 0) {
                long prevFence = syncFences[prevPboIndex];
                ByteBuffer prevBuffer = mappedBuffers[prevPboIndex];
                if (prevFence != 0) {
                    // Wait for GL to finish drawing previous frame
                    int result = org.lwjgl.opengl.GL32C.glClientWaitSync(prevFence,
                            org.lwjgl.opengl.GL32C.GL_SYNC_FLUSH_COMMANDS_BIT, 1000000000L); // 1 second timeout
                    // A timeout or a failed wait is only logged, and only with debug logging on.
                    // The copy below goes ahead either way.
                    if (result == org.lwjgl.opengl.GL32C.GL_TIMEOUT_EXPIRED
                            || result == org.lwjgl.opengl.GL32C.GL_WAIT_FAILED) {
                        if (HiResModClient.config.debugLogging) {
                            System.err.println("GPU Sync failed or timed out for PBO " + prevPboIndex);
                        }
                    }
                }
                // Copying out of the mapped PBO frees it for the next capture, while the writer
                // works on the pooled copy.
                int size = accumWidth * accumHeight * 4;
                ByteBuffer cpuCopy = acquireBuffer(size);
                long srcAddr = org.lwjgl.system.MemoryUtil.memAddress(prevBuffer);
                long destAddr = org.lwjgl.system.MemoryUtil.memAddress(cpuCopy);
                org.lwjgl.system.MemoryUtil.memCopy(srcAddr, destAddr, size);

                // Pass the specific buffer
                dispatchProcessFrame(cpuCopy, accumWidth, accumHeight, false, pboHdrSteps[prevPboIndex]);
            }

            // Advancing the index flips which PBO the next call fills and which one it drains.
            currentFrameIndex++;
        }
    }

    /**
     * Drains the last PBO filled by captureFrameAsync and dispatches it as the final frame, then
     * tears down the GL objects. It does nothing if no capture has happened since startSession.
     */
    public static void flushFinalFrame(int hdrStep) {
        synchronized (LOCK) {
            if (pboIds == null || currentFrameIndex == 0)
                return;

            // The last capture used the index before the increment. After three captures the index
            // is 3, and (3 - 1) % 2 = 0 selects PBO 0.
            int lastPboIndex = (currentFrameIndex - 1) % 2;
            long lastFence = syncFences[lastPboIndex];
            ByteBuffer lastBuffer = mappedBuffers[lastPboIndex];

            if (lastFence != 0) {
                // Wait for GL to finish the last frame before copying it
                int result = org.lwjgl.opengl.GL32C.glClientWaitSync(lastFence,
                        org.lwjgl.opengl.GL32C.GL_SYNC_FLUSH_COMMANDS_BIT, 2000000000L); // 2 second timeout
                // As with the per-frame wait, a timeout is only logged and the copy still happens.
                if (result == org.lwjgl.opengl.GL32C.GL_TIMEOUT_EXPIRED
                        || result == org.lwjgl.opengl.GL32C.GL_WAIT_FAILED) {
                    if (HiResModClient.config.debugLogging) {
                        System.err.println("GPU Sync failed or timed out for final frame PBO " + lastPboIndex);
                    }
                }
            }
            int size = accumWidth * accumHeight * 4;
            ByteBuffer cpuCopy = acquireBuffer(size);
            long srcAddr = org.lwjgl.system.MemoryUtil.memAddress(lastBuffer);
            long destAddr = org.lwjgl.system.MemoryUtil.memAddress(cpuCopy);
            org.lwjgl.system.MemoryUtil.memCopy(srcAddr, destAddr, size);

            // isFinal set to true is what triggers the star-trail export and the saved or failed
            // notifications.
            dispatchProcessFrame(cpuCopy, accumWidth, accumHeight, true, pboHdrSteps[lastPboIndex]);
            // cleanupPbos takes LOCK again, which the same thread is allowed to do.
            cleanupPbos();
        }
    }

    /**
     * Merges three RGBA8 exposures pixel by pixel into one top-down RGBA8 image. When hdrFloatAddr
     * is non-zero, it also writes the unclamped linear result there as three floats per pixel. The
     * input buffers are not released here.
     */
    private static void processHdrFusionBlend(ByteBuffer frame0, ByteBuffer frame1, ByteBuffer frame2,
            ByteBuffer outputBuffer, int width, int height, long hdrFloatAddr) {
        int length = width * height;
        long addr0 = org.lwjgl.system.MemoryUtil.memAddress(frame0);
        long addr1 = org.lwjgl.system.MemoryUtil.memAddress(frame1);
        long addr2 = org.lwjgl.system.MemoryUtil.memAddress(frame2);
        long addrOut = org.lwjgl.system.MemoryUtil.memAddress(outputBuffer);

        // darkScale is 2^(hdrEvSpread / 0.4), so a spread of 0.4 gives 2.0 and brightScale gives
        // 0.5. Exposure 0 is multiplied by darkScale and exposure 2 by brightScale before
        // averaging.
        float darkScale = (float) Math.pow(2.0, HiResModClient.config.hdrEvSpread / 0.4);
        float brightScale = 1.0f / darkScale;

        // Pixels are split into contiguous chunks, one per pool thread. For 10 pixels and 4
        // threads, chunkSize = ceil(10/4) = 3, giving ranges [0,3), [3,6), [6,9) and [9,10).
        int numThreads = java.util.concurrent.ForkJoinPool.getCommonPoolParallelism();
        int chunkSize = (length + numThreads - 1) / numThreads;
        java.util.List<java.util.concurrent.Callable<Void>> tasks = new java.util.ArrayList<>();

        for (int t = 0; t < numThreads; t++) {
            final int start = t * chunkSize;
            final int end = Math.min(start + chunkSize, length);

            // With more threads than pixels, the trailing chunks are empty and are skipped.
            if (start >= end)
                continue;

            tasks.add(() -> {
                for (int i = start; i < end; i++) {
                    int x = i % width;
                    int y = i / width;

                    // Input row y is bottom-up, so it is written to row height-1-y to make the
                    // output top-down.
                    int flippedY = height - 1 - y;
                    long outOffset = ((long) flippedY * width + x) * 4L;
                    long inOffset = (long) i * 4L;

                    int r0 = org.lwjgl.system.MemoryUtil.memGetByte(addr0 + inOffset) & 0xFF;
                    int g0 = org.lwjgl.system.MemoryUtil.memGetByte(addr0 + inOffset + 1) & 0xFF;
                    int b0 = org.lwjgl.system.MemoryUtil.memGetByte(addr0 + inOffset + 2) & 0xFF;

                    int r1 = org.lwjgl.system.MemoryUtil.memGetByte(addr1 + inOffset) & 0xFF;
                    int g1 = org.lwjgl.system.MemoryUtil.memGetByte(addr1 + inOffset + 1) & 0xFF;
                    int b1 = org.lwjgl.system.MemoryUtil.memGetByte(addr1 + inOffset + 2) & 0xFF;

                    int r2 = org.lwjgl.system.MemoryUtil.memGetByte(addr2 + inOffset) & 0xFF;
                    int g2 = org.lwjgl.system.MemoryUtil.memGetByte(addr2 + inOffset + 1) & 0xFF;
                    int b2 = org.lwjgl.system.MemoryUtil.memGetByte(addr2 + inOffset + 2) & 0xFF;

                    // Normalised 0..1 values feed the per-pixel weights, while the linearised
                    // values feed the blend itself.
                    float nr0 = r0 / 255.0f, ng0 = g0 / 255.0f, nb0 = b0 / 255.0f;
                    float nr1 = r1 / 255.0f, ng1 = g1 / 255.0f, nb1 = b1 / 255.0f;
                    float nr2 = r2 / 255.0f, ng2 = g2 / 255.0f, nb2 = b2 / 255.0f;

                    float lr0 = ImageMath.srgbToLinear(r0), lg0 = ImageMath.srgbToLinear(g0),
                            lb0 = ImageMath.srgbToLinear(b0);
                    float lr1 = ImageMath.srgbToLinear(r1), lg1 = ImageMath.srgbToLinear(g1),
                            lb1 = ImageMath.srgbToLinear(b1);
                    float lr2 = ImageMath.srgbToLinear(r2), lg2 = ImageMath.srgbToLinear(g2),
                            lb2 = ImageMath.srgbToLinear(b2);

                    float w0 = ImageMath.getPixelWeight(nr0, ng0, nb0);
                    float w1 = ImageMath.getPixelWeight(nr1, ng1, nb1);
                    float w2 = ImageMath.getPixelWeight(nr2, ng2, nb2);

                    float sumW = w0 + w1 + w2;
                    // When all three weights are close to zero, the pixel falls back to an equal
                    // average instead of dividing by almost nothing.
                    if (sumW < 1e-5f) {
                        w0 = 1.0f;
                        w1 = 1.0f;
                        w2 = 1.0f;
                        sumW = 3.0f;
                    }

                    // A weighted mean of the scaled linear exposures. With weights 1, 2, 1, linear
                    // inputs 0.1, 0.2, 0.4 and darkScale 2, red is (0.2 + 0.4 + 0.2) / 4 = 0.2.
                    float rHdr = (w0 * (lr0 * darkScale) + w1 * lr1 + w2 * (lr2 * brightScale)) / sumW;
                    float gHdr = (w0 * (lg0 * darkScale) + w1 * lg1 + w2 * (lg2 * brightScale)) / sumW;
                    float bHdr = (w0 * (lb0 * darkScale) + w1 * lb1 + w2 * (lb2 * brightScale)) / sumW;

                    // The float output uses 12 bytes per pixel in the same flipped order as the
                    // byte output.
                    if (hdrFloatAddr != 0) {
                        long floatOffset = ((long) flippedY * width + x) * 3L * 4L;
                        org.lwjgl.system.MemoryUtil.memPutFloat(hdrFloatAddr + floatOffset, rHdr);
                        org.lwjgl.system.MemoryUtil.memPutFloat(hdrFloatAddr + floatOffset + 4, gHdr);
                        org.lwjgl.system.MemoryUtil.memPutFloat(hdrFloatAddr + floatOffset + 8, bHdr);
                    }

                    // The linear result is tone mapped and then encoded back to 8-bit sRGB for the
                    // PNG.
                    float rLinear = ImageMath.acesToneMap(rHdr);
                    float gLinear = ImageMath.acesToneMap(gHdr);
                    float bLinear = ImageMath.acesToneMap(bHdr);

                    int rOut = ImageMath.linearToSrgb(rLinear);
                    int gOut = ImageMath.linearToSrgb(gLinear);
                    int bOut = ImageMath.linearToSrgb(bLinear);

                    org.lwjgl.system.MemoryUtil.memPutByte(addrOut + outOffset, (byte) rOut);
                    org.lwjgl.system.MemoryUtil.memPutByte(addrOut + outOffset + 1, (byte) gOut);
                    org.lwjgl.system.MemoryUtil.memPutByte(addrOut + outOffset + 2, (byte) bOut);
                    // Alpha is always written as 255, so the merged image is fully opaque.
                    org.lwjgl.system.MemoryUtil.memPutByte(addrOut + outOffset + 3, (byte) 255);
                }
                return null;
            });
        }

        // invokeAll blocks until every chunk has finished, so the buffers are complete when this
        // method returns.
        try {
            ((java.util.concurrent.ExecutorService) java.util.concurrent.ForkJoinPool.commonPool()).invokeAll(tasks);
        } catch (InterruptedException e) {
            // Restores the interrupt status so the writer thread can still see it.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Folds one RGBA8 frame into the star-trail accumulator. The first frame seeds it, and each
     * later frame keeps the brighter value per channel. The caller holds PROCESS_LOCK, and the
     * incoming buffer is released at the end.
     */
    private static void processLinearSpaceLightenBlend(ByteBuffer incomingBuffer, int width, int height, int size) {
        int length = width * height;
        long addrIncoming = org.lwjgl.system.MemoryUtil.memAddress(incomingBuffer);

        // Initialize streaming float buffer if this is the first frame
        if (accumulatorBuffer == null) {
            // length * 3 floats: 1920x1080 gives 6,220,800 floats, or 24,883,200 bytes.
            accumulatorBuffer = org.lwjgl.system.MemoryUtil.memAllocFloat(length * 3);
            long addrAccum = org.lwjgl.system.MemoryUtil.memAddress(accumulatorBuffer);

            int numThreads = java.util.concurrent.ForkJoinPool.getCommonPoolParallelism();
            int chunkSize = (length + numThreads - 1) / numThreads;
            java.util.List<java.util.concurrent.Callable<Void>> tasks = new java.util.ArrayList<>();

            for (int t = 0; t < numThreads; t++) {
                final int start = t * chunkSize;
                final int end = Math.min(start + chunkSize, length);
                if (start >= end)
                    continue;

                tasks.add(() -> {
                    for (int i = start; i < end; i++) {
                        long byteOffset = (long) i * 4L;
                        // Input pixels are 4 bytes and accumulator pixels are 12 bytes. Rows stay
                        // bottom-up here and are flipped only when the PNG is produced.
                        long floatOffset = (long) i * 3L * 4L;

                        int rByte = org.lwjgl.system.MemoryUtil.memGetByte(addrIncoming + byteOffset) & 0xFF;
                        int gByte = org.lwjgl.system.MemoryUtil.memGetByte(addrIncoming + byteOffset + 1) & 0xFF;
                        int bByte = org.lwjgl.system.MemoryUtil.memGetByte(addrIncoming + byteOffset + 2) & 0xFF;
                        // The alpha byte is ignored here since it is set
                        // to 255 when the final image is written.

                        org.lwjgl.system.MemoryUtil.memPutFloat(addrAccum + floatOffset,
                                ImageMath.srgbToLinear(rByte));
                        org.lwjgl.system.MemoryUtil.memPutFloat(addrAccum + floatOffset + 4,
                                ImageMath.srgbToLinear(gByte));
                        org.lwjgl.system.MemoryUtil.memPutFloat(addrAccum + floatOffset + 8,
                                ImageMath.srgbToLinear(bByte));
                    }
                    return null;
                });
            }

            try {
                ((java.util.concurrent.ExecutorService) java.util.concurrent.ForkJoinPool.commonPool()).invokeAll(tasks);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }

        } else {
            // A later frame of the session blends into the existing accumulator.
            long addrAccum = org.lwjgl.system.MemoryUtil.memAddress(accumulatorBuffer);

            int numThreads = java.util.concurrent.ForkJoinPool.getCommonPoolParallelism();
            int chunkSize = (length + numThreads - 1) / numThreads;
            java.util.List<java.util.concurrent.Callable<Void>> tasks = new java.util.ArrayList<>();

            for (int t = 0; t < numThreads; t++) {
                final int start = t * chunkSize;
                final int end = Math.min(start + chunkSize, length);
                if (start >= end)
                    continue;

                tasks.add(() -> {
                    for (int i = start; i < end; i++) {
                        long byteOffset = (long) i * 4L;
                        long floatOffset = (long) i * 3L * 4L;

                        int rByte = org.lwjgl.system.MemoryUtil.memGetByte(addrIncoming + byteOffset) & 0xFF;
                        int gByte = org.lwjgl.system.MemoryUtil.memGetByte(addrIncoming + byteOffset + 1) & 0xFF;
                        int bByte = org.lwjgl.system.MemoryUtil.memGetByte(addrIncoming + byteOffset + 2) & 0xFF;

                        float rNew = ImageMath.srgbToLinear(rByte);
                        float gNew = ImageMath.srgbToLinear(gByte);
                        float bNew = ImageMath.srgbToLinear(bByte);

                        float rAccum = org.lwjgl.system.MemoryUtil.memGetFloat(addrAccum + floatOffset);
                        float gAccum = org.lwjgl.system.MemoryUtil.memGetFloat(addrAccum + floatOffset + 4);
                        float bAccum = org.lwjgl.system.MemoryUtil.memGetFloat(addrAccum + floatOffset + 8);

                        // Each channel is compared on its own, so one pixel can keep red from one
                        // frame and blue from another.
                        if (rNew > rAccum)
                            org.lwjgl.system.MemoryUtil.memPutFloat(addrAccum + floatOffset, rNew);
                        if (gNew > gAccum)
                            org.lwjgl.system.MemoryUtil.memPutFloat(addrAccum + floatOffset + 4, gNew);
                        if (bNew > bAccum)
                            org.lwjgl.system.MemoryUtil.memPutFloat(addrAccum + floatOffset + 8, bNew);
                    }
                    return null;
                });
            }

            try {
                ((java.util.concurrent.ExecutorService) java.util.concurrent.ForkJoinPool.commonPool()).invokeAll(tasks);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        // The incoming copy is returned to the pool here, so the caller must not release it again.
        releaseBuffer(incomingBuffer);
    }

    /**
     * Called from the capture methods while LOCK is held. It decides, on the calling thread,
     * whether the frame is stored as an exposure or queued for writing, and builds the output name
     * before queueing the writer task.
     */
    private static void dispatchProcessFrame(ByteBuffer frameBuffer, int width, int height,
            boolean isFinal, int hdrStep) {
        // Capture the session ID locally for use inside closures
        final long sessionId = activeSessionId;

        // A negative step turns off bracketing for this frame even when the option is on.
        final boolean configHdr = HiResModClient.config.hdrBracketing && hdrStep >= 0;
        final boolean finalConfigHdr;
        // The first two exposures, handed to the writer task so a next bracket cannot replace them
        final ByteBuffer[] bracketFrames = new ByteBuffer[2];

        if (configHdr) {
            synchronized (PROCESS_LOCK) {
                // Drop on ANY mismatch OR cancellation.
                if (sessionId != activeSessionId || sessionId == cancelledSessionId) {
                    releaseBuffer(frameBuffer);
                    return;
                }

                // Steps 0 and 1 are only stored and nothing is written. A repeated step releases
                // the exposure it replaces.
                if (hdrStep == 0) {
                    if (hdrFrame0 != null)
                        releaseBuffer(hdrFrame0);
                    hdrFrame0 = frameBuffer;
                    return;
                } else if (hdrStep == 1) {
                    if (hdrFrame1 != null)
                        releaseBuffer(hdrFrame1);
                    hdrFrame1 = frameBuffer;
                    return;
                } else if (hdrStep == 2) {
                    // If either earlier exposure is missing, both are released and step 2 is saved
                    // as an ordinary screenshot.
                    if (hdrFrame0 == null || hdrFrame1 == null) {
                        if (HiResModClient.config.debugLogging) {
                            System.err.println("[HiRes] HDR Frames missing! hdrFrame0=" + hdrFrame0 + ", hdrFrame1="
                                    + hdrFrame1);
                        }
                        if (hdrFrame0 != null) {
                            releaseBuffer(hdrFrame0);
                            hdrFrame0 = null;
                        }
                        if (hdrFrame1 != null) {
                            releaseBuffer(hdrFrame1);
                            hdrFrame1 = null;
                        }
                        finalConfigHdr = false; // Fallback to normal frame 2
                    } else {
                        finalConfigHdr = true;
                        // Ownership moves to the writer task. The fields are cleared so that the
                        // next bracket's steps 0 and 1 cannot release buffers the writer is still
                        // reading.
                        bracketFrames[0] = hdrFrame0;
                        bracketFrames[1] = hdrFrame1;
                        hdrFrame0 = null;
                        hdrFrame1 = null;
                    }
                } else {
                    finalConfigHdr = true;
                }
            }
        } else {
            finalConfigHdr = false;
        }

        final net.minecraft.client.Minecraft client = net.minecraft.client.Minecraft.getInstance();

        // These settings are copied here, on the dispatching thread, so the task uses the values
        // in force when the frame was dispatched.
        final boolean configStarTrails = HiResModClient.config.starTrails;
        final boolean configUseSubfolder = HiResModClient.config.useSubfolder;
        final boolean configShowToast = HiResModClient.config.showToast;
        final boolean configShowChatMessage = HiResModClient.config.showChatMessage;

        String prefix;

        // A merged bracket always uses the prefix hdr. Otherwise the star-trail setting chooses
        // between star_trail and the configured prefix.
        if (finalConfigHdr) {
            prefix = "hdr";
        } else {
            prefix = configStarTrails ? "star_trail" : HiResModClient.config.prefix.getValue();
        }
        // The directory sits under the game directory and is created on demand. With useSubfolder
        // enabled, files go one level deeper.
        File screenshotsDir = new File(client.gameDirectory, "screenshots");
        if (configUseSubfolder)
            screenshotsDir = new File(screenshotsDir, "Hi-Res");
        if (!screenshotsDir.exists())
            screenshotsDir.mkdirs();
        // A shared capture timestamp gives every file from one capture the same name stem. Without
        // one, the current time in the pattern below is used.
        String timestamp = HighResFramebuffer.currentCaptureTimestamp;
        if (timestamp == null || timestamp.isEmpty()) {
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss.SSS");
            timestamp = dateFormat.format(new Date());
        }
        // The name is prefix, underscore, timestamp, batch suffix and .png, for example
        // star_trail_<timestamp><suffix>.png.
        final File file = new File(screenshotsDir, prefix + "_" + timestamp + batchSuffix + ".png");

        final int length = width * height;
        final File finalScreenshotsDir = screenshotsDir;
        final String finalTimestamp = timestamp;
        final String finalBatchSuffix = batchSuffix;

        EXECUTOR.execute(() -> {
            // A one-element array lets the HDR branch change the name that the notification lambda
            // later shows.
            final String[] savedName = new String[] { file.getName() };
            try {
                if (configStarTrails) {
                    synchronized (PROCESS_LOCK) {
                        // Checked again on the writer thread, because startSession or cancel may
                        // have run while this task waited in the queue.
                        if (sessionId != activeSessionId || sessionId == cancelledSessionId) {
                            releaseBuffer(frameBuffer);
                            return;
                        }

                        // Releases frameBuffer itself, so this branch does not release it again.
                        processLinearSpaceLightenBlend(frameBuffer, width, height, length * 4);

                        // Only the final frame converts the accumulator to flipped sRGB bytes and
                        // writes the PNG. Earlier frames only blend.
                        if (isFinal) {
                            ByteBuffer srgbOut = acquireBuffer(length * 4);
                            long addrAccum = org.lwjgl.system.MemoryUtil.memAddress(accumulatorBuffer);
                            long addrOut = org.lwjgl.system.MemoryUtil.memAddress(srgbOut);

                            int numThreads = java.util.concurrent.ForkJoinPool.getCommonPoolParallelism();
                            int chunkSize = (length + numThreads - 1) / numThreads;
                            java.util.List<java.util.concurrent.Callable<Void>> tasks = new java.util.ArrayList<>();

                            for (int t = 0; t < numThreads; t++) {
                                final int start = t * chunkSize;
                                final int end = Math.min(start + chunkSize, length);
                                if (start >= end)
                                    continue;

                                tasks.add(() -> {
                                    for (int i = start; i < end; i++) {
                                        int x = i % width;
                                        int y = i / width;
                                        int flippedY = height - 1 - y;

                                        // Same flip as elsewhere: accumulator pixel i in bottom-up
                                        // row y lands in output row height-1-y.
                                        long byteOffset = ((long) flippedY * width + x) * 4L;
                                        long floatOffset = (long) i * 3L * 4L;

                                        float rLinear = org.lwjgl.system.MemoryUtil
                                                .memGetFloat(addrAccum + floatOffset);
                                        float gLinear = org.lwjgl.system.MemoryUtil
                                                .memGetFloat(addrAccum + floatOffset + 4);
                                        float bLinear = org.lwjgl.system.MemoryUtil
                                                .memGetFloat(addrAccum + floatOffset + 8);

                                        int rByte = ImageMath.linearToSrgb(rLinear);
                                        int gByte = ImageMath.linearToSrgb(gLinear);
                                        int bByte = ImageMath.linearToSrgb(bLinear);

                                        org.lwjgl.system.MemoryUtil.memPutByte(addrOut + byteOffset, (byte) rByte);
                                        org.lwjgl.system.MemoryUtil.memPutByte(addrOut + byteOffset + 1, (byte) gByte);
                                        org.lwjgl.system.MemoryUtil.memPutByte(addrOut + byteOffset + 2, (byte) bByte);
                                        org.lwjgl.system.MemoryUtil.memPutByte(addrOut + byteOffset + 3, (byte) 0xFF);
                                    }
                                    return null;
                                });
                            }
                            try {
                                ((java.util.concurrent.ExecutorService) java.util.concurrent.ForkJoinPool.commonPool()).invokeAll(tasks);
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                            }

                            // accumWidth and accumHeight match width and height here. The session
                            // check above ran under the same lock that startSession uses to change
                            // them.
                            boolean success = org.lwjgl.stb.STBImageWrite.stbi_write_png(
                                    file.getAbsolutePath(),
                                    accumWidth,
                                    accumHeight,
                                    4,
                                    srgbOut,
                                    accumWidth * 4);

                            releaseBuffer(srgbOut);
                            // Freeing the accumulator and zeroing the size makes the next
                            // star-trail frame start a fresh accumulator.
                            org.lwjgl.system.MemoryUtil.memFree(accumulatorBuffer);
                            accumulatorBuffer = null;
                            accumWidth = 0;
                            accumHeight = 0;

                            // The failure is thrown only after cleanup, so the accumulator and the
                            // output buffer are freed even when writing the PNG fails.
                            if (!success)
                                throw new IOException("stbi_write_png returned failure for star trail");
                        }
                    }
                } else if (finalConfigHdr) {
                    // Merges the two stored exposures with this frame, writes the requested files,
                    // and releases every buffer in the finally block.
                    ByteBuffer flipped = acquireBuffer(length * 4);
                    final boolean exportRadiance = HiResModClient.config.hdrExportRadiance;
                    final boolean exportExr = HiResModClient.config.hdrExportExr;

                    // The float buffer exists only when a Radiance or EXR export is requested. An
                    // address of 0 tells the blend to skip the float output.
                    FloatBuffer hdrFloat = (exportRadiance || exportExr)
                            ? org.lwjgl.system.MemoryUtil.memAllocFloat(length * 3)
                            : null;
                    long hdrFloatAddr = (hdrFloat != null) ? org.lwjgl.system.MemoryUtil.memAddress(hdrFloat) : 0L;

                    try {
                        // The tone-mapped PNG can be skipped only when at least one float format
                        // is requested, so a file is still produced.
                        final boolean skipPng = HiResModClient.config.hdrSkipTonemappedPng
                                && (exportRadiance || exportExr);
                        processHdrFusionBlend(bracketFrames[0], bracketFrames[1], frameBuffer, flipped, width, height, hdrFloatAddr);

                        // Write the tone-mapped PNG unless it is skipped
                        if (!skipPng) {
                            final boolean success = org.lwjgl.stb.STBImageWrite.stbi_write_png(
                                    file.getAbsolutePath(), width, height, 4, flipped, width * 4);
                            if (!success)
                                throw new IOException("stbi_write_png returned failure for HDR merge");
                        }

                        // Optionally export Radiance HDR + EXR from the float-linear data
                        if (exportRadiance && hdrFloatAddr != 0) {
                            // Float exports use the hdr_ stem with the same timestamp and suffix
                            // as the PNG, differing only in the extension.
                            final File hdrFile = new File(finalScreenshotsDir, "hdr_" + finalTimestamp + finalBatchSuffix + ".hdr");
                            RadianceHdrWriter.writeLinearRgb(hdrFile, hdrFloatAddr, width, height);
                            // With the PNG skipped, the notification names the float file. If both
                            // formats are written, the EXR name is set last and wins.
                            if (skipPng)
                                savedName[0] = hdrFile.getName();
                        }
                        if (exportExr && hdrFloatAddr != 0) {
                            final File exrFile = new File(finalScreenshotsDir, "hdr_" + finalTimestamp + finalBatchSuffix + ".exr");
                            OpenExrWriter.writeHalfRgb(exrFile, hdrFloatAddr, width, height);
                            if (skipPng)
                                savedName[0] = exrFile.getName();
                        }
                    } finally {
                        // Runs on both success and failure, so the float buffer, the output buffer
                        // and all three exposures always go back.
                        if (hdrFloat != null)
                            org.lwjgl.system.MemoryUtil.memFree(hdrFloat);
                        releaseBuffer(flipped);
                        releaseBuffer(bracketFrames[0]);
                        releaseBuffer(bracketFrames[1]);
                        // Release the incoming third exposure frame
                        releaseBuffer(frameBuffer);
                    }
                } else {

                    // The ordinary path flips the readback rows into a pooled buffer and saves it
                    // as a PNG.
                    ByteBuffer flipped = acquireBuffer(length * 4);
                    long srcAddr = org.lwjgl.system.MemoryUtil.memAddress(frameBuffer);
                    long destAddr = org.lwjgl.system.MemoryUtil.memAddress(flipped);

                    int rowSize = width * 4;
                    // Flip rows
                    for (int y = 0; y < height; y++) {
                        // Row y of the bottom-up readback becomes row height-1-y. With height 4,
                        // rows 0, 1, 2, 3 land at 3, 2, 1, 0.
                        org.lwjgl.system.MemoryUtil.memCopy(srcAddr + (long) y * rowSize,
                                destAddr + (long) (height - 1 - y) * rowSize, rowSize);
                    }
                    // Force opaque alpha
                    for (int i = 0; i < length; i++) {
                        // Alpha from the render target is overwritten with 255, so the saved PNG
                        // is fully opaque.
                        org.lwjgl.system.MemoryUtil.memPutByte(destAddr + i * 4L + 3L, (byte) 0xFF);
                    }

                    boolean success = org.lwjgl.stb.STBImageWrite.stbi_write_png(file.getAbsolutePath(), width, height,
                            4, flipped, width * 4);
                    // Both buffers go back to the pool before the result is checked, so a failed
                    // write still frees them.
                    releaseBuffer(flipped);
                    releaseBuffer(frameBuffer);

                    if (!success)
                        throw new IOException("stbi_write_png returned failure");
                }
                // Only the final frame notifies. The toast and chat calls are posted to the client
                // thread with client.execute.
                if (isFinal) {
                    client.execute(() -> {
                        if (configShowToast) {
                            client.gui.toastManager().addToast(
                                    new net.minecraft.client.gui.components.toasts.SystemToast(
                                            net.minecraft.client.gui.components.toasts.SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
                                            Component.literal("Screenshot Saved"),
                                            Component.literal(savedName[0])));
                        }
                        if (configShowChatMessage && client.player != null) {
                            client.player
                                    .sendSystemMessage(Component.literal("Saved screenshot to " + savedName[0]));
                        }
                    });
                }
            } catch (IOException ex) {
                // Only a final frame reports an IOException to the player. Failures of non-final
                // frames produce no message.
                if (isFinal) {
                    client.execute(() -> {
                        if (client.player != null) {
                            client.player.sendSystemMessage(
                                    Component.literal("Failed to save screenshot: " + ex.getMessage()));
                        }
                    });
                }
            }
        });
    }

}
