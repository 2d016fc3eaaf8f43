/*
 * Recycles native ByteBuffers of a single size, with every entry point synchronized. acquire
 * reuses a pooled buffer or allocates one with MemoryUtil, and release pools it or frees it. A new
 * size frees every pooled buffer, and later releases of old-size buffers are freed because their
 * capacity no longer matches. Only pooled buffers are tracked, so buffers still held by callers
 * stay their responsibility.
 */
package com.ralreza.hires.async;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

import org.lwjgl.system.MemoryUtil;

final class NativeBufferPool {

    private final ArrayDeque<ByteBuffer> pool = new ArrayDeque<>();
    private final int maxBuffers;
    private int bufferSize = 0;

    NativeBufferPool(int maxBuffers) {
        this.maxBuffers = maxBuffers;
    }

    synchronized ByteBuffer acquire(int size) {
        if (size != bufferSize) {
            freeAll();
            bufferSize = size;
        }
        ByteBuffer pooled = pool.poll();
        if (pooled != null) {
            pooled.clear();
            return pooled;
        }
        return MemoryUtil.memAlloc(size);
    }

    synchronized void release(ByteBuffer buffer) {
        if (buffer == null) return;
        if (buffer.capacity() != bufferSize || pool.size() >= maxBuffers) {
            MemoryUtil.memFree(buffer);
            return;
        }
        pool.add(buffer);
    }

    synchronized void free() {
        freeAll();
        bufferSize = 0;
    }

    private void freeAll() {
        ByteBuffer b;
        while ((b = pool.poll()) != null) {
            MemoryUtil.memFree(b);
        }
    }
}
