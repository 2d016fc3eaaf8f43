package com.ralreza.hires.render;

/**
 * Tracks whether the current render pass is the native pass
 * (which should NOT be scaled) or the capture (which should be scaled).
 *
 * Only the main render thread may change this state; calls from
 * other threads are ignored once {@link #init(Thread)} has run.
 */
public final class RenderContextTracker {

    public enum Context {
        /** Native pass — render as normal */
        NATIVE,
        /** Capture pass — apply render scale for high-res output */
        CAPTURE
    }

    /**
     * Starts as NATIVE, so nothing is scaled until a caller switches to CAPTURE.
     */
    private static volatile Context activeContext = Context.NATIVE;

    /** The thread passed to init() — the main render thread */
    private static volatile Thread mainRenderThread = null;

    /** Registers the main render thread */
    public static void init(Thread mainThread) {
        // Until this runs, set() accepts calls from any thread but shouldScale() stays false.
        mainRenderThread = mainThread;
    }

    /** Sets the active context; only honoured on the main render thread */
    public static void set(Context context) {
        // Guard: ignore calls from non-render threads
        if (mainRenderThread == null || Thread.currentThread() == mainRenderThread) {
            // Before init() this write is honoured from any thread, because the guard only applies
            // once a render thread is known.
            activeContext = context;
        }
    }

    /**
     * Returns true only when:
     * 1. We are on the main render thread
     * 2. The context is set to CAPTURE
     */
    public static boolean shouldScale() {
        // If init() was never called, don't scale anything
        if (mainRenderThread == null) return false;
        // Only apply scaling on the main thread, during CAPTURE context
        return activeContext == Context.CAPTURE
                && Thread.currentThread() == mainRenderThread;
    }
}
