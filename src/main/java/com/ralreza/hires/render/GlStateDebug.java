package com.ralreza.hires.render;

import com.ralreza.hires.HiResModClient;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL32;
import org.lwjgl.opengl.GL33;
import org.lwjgl.opengl.GL43;
import org.lwjgl.opengl.GL45;
import org.lwjgl.system.MemoryStack;

/**
 * Debug helper that snapshots global GL state (capability enables, blend,
 * depth and rasterizer state, object bindings, texture units) so two
 * snapshots can be compared and the differences logged.
 *
 * Logging of the diff is gated behind the debugLogging flag.
 */
public final class GlStateDebug {

    private GlStateDebug() {
    }

    /** Captured GL state as parallel lists of names and values. Enables are stored as 0/1
     *  and failed queries as {@code Long.MIN_VALUE}. */
    public static final class Snapshot {
        /**
         * Names and values are index-aligned, and diff pairs two snapshots by index, so every
         * snapshot must add entries in the same order.
         */
        final List<String> names = new ArrayList<>();
        final List<Long> values = new ArrayList<>();

        void add(String name, long value) {
            names.add(name);
            values.add(value);
        }
    }

    private static long enabled(int cap) {
        // Long.MIN_VALUE marks a failed query apart from any real value; two failures compare as
        // equal.
        try { return GL11.glIsEnabled(cap) ? 1 : 0; } catch (Throwable t) { return Long.MIN_VALUE; }
    }

    private static long geti(int pname) {
        try { return GL11.glGetInteger(pname); } catch (Throwable t) { return Long.MIN_VALUE; }
    }

    private static long enabledi(int cap, int index) {
        try { return GL30.glIsEnabledi(cap, index) ? 1 : 0; } catch (Throwable t) { return Long.MIN_VALUE; }
    }

    /**
     * Temporarily switches the active texture unit to query units 0 to 15, then restores it.
     */
    public static Snapshot snapshot() {
        Snapshot s = new Snapshot();
        // Capability enables
        s.add("BLEND", enabled(GL11.GL_BLEND));
        s.add("DEPTH_TEST", enabled(GL11.GL_DEPTH_TEST));
        s.add("CULL_FACE", enabled(GL11.GL_CULL_FACE));
        s.add("SCISSOR_TEST", enabled(GL11.GL_SCISSOR_TEST));
        s.add("STENCIL_TEST", enabled(GL11.GL_STENCIL_TEST));
        s.add("FRAMEBUFFER_SRGB", enabled(GL30.GL_FRAMEBUFFER_SRGB));
        s.add("PRIMITIVE_RESTART", enabled(GL31.GL_PRIMITIVE_RESTART));
        s.add("MULTISAMPLE", enabled(GL13.GL_MULTISAMPLE));
        s.add("SAMPLE_ALPHA_TO_COVERAGE", enabled(GL13.GL_SAMPLE_ALPHA_TO_COVERAGE));
        s.add("POLYGON_OFFSET_FILL", enabled(GL11.GL_POLYGON_OFFSET_FILL));
        s.add("DEPTH_CLAMP", enabled(GL32.GL_DEPTH_CLAMP));
        // Per-draw-buffer blend enables for the first 8 draw buffers
        for (int i = 0; i < 8; i++) {
            // Indexed enables for draw buffers 0 to 7 only.
            s.add("BLENDi_" + i, enabledi(GL11.GL_BLEND, i));
        }
        s.add("BLEND_SRC_RGB", geti(GL14.GL_BLEND_SRC_RGB));
        s.add("BLEND_DST_RGB", geti(GL14.GL_BLEND_DST_RGB));
        s.add("BLEND_SRC_ALPHA", geti(GL14.GL_BLEND_SRC_ALPHA));
        s.add("BLEND_DST_ALPHA", geti(GL14.GL_BLEND_DST_ALPHA));
        s.add("BLEND_EQUATION_RGB", geti(GL20.GL_BLEND_EQUATION_RGB));
        s.add("BLEND_EQUATION_ALPHA", geti(GL20.GL_BLEND_EQUATION_ALPHA));
        // Depth and rasterizer state
        s.add("DEPTH_FUNC", geti(GL11.GL_DEPTH_FUNC));
        s.add("DEPTH_WRITEMASK", geti(GL11.GL_DEPTH_WRITEMASK));
        s.add("CULL_FACE_MODE", geti(GL11.GL_CULL_FACE_MODE));
        s.add("FRONT_FACE", geti(GL11.GL_FRONT_FACE));
        s.add("POLYGON_MODE", geti(GL11.GL_POLYGON_MODE));
        // Color mask is a vec4; pack the four into one value (bit per channel).
        try (MemoryStack stack = MemoryStack.stackPush()) {
            ByteBuffer cm = stack.malloc(4);
            GL11.glGetBooleanv(GL11.GL_COLOR_WRITEMASK, cm);
            // One bit per channel, red lowest: mask (true, true, true, false) packs to 7.
            long packed = (cm.get(0) & 1) | ((cm.get(1) & 1) << 1) | ((cm.get(2) & 1) << 2) | ((cm.get(3) & 1) << 3);
            s.add("COLOR_WRITEMASK", packed);
        } catch (Throwable t) {
            s.add("COLOR_WRITEMASK", Long.MIN_VALUE);
        }
        // Current program and object bindings
        s.add("CURRENT_PROGRAM", geti(GL20.GL_CURRENT_PROGRAM));
        s.add("DRAW_FRAMEBUFFER_BINDING", geti(GL30.GL_DRAW_FRAMEBUFFER_BINDING));
        s.add("READ_FRAMEBUFFER_BINDING", geti(GL30.GL_READ_FRAMEBUFFER_BINDING));
        s.add("ARRAY_BUFFER_BINDING", geti(GL15.GL_ARRAY_BUFFER_BINDING));
        s.add("ELEMENT_ARRAY_BUFFER_BINDING", geti(GL15.GL_ELEMENT_ARRAY_BUFFER_BINDING));
        s.add("PIXEL_PACK_BUFFER_BINDING", geti(GL21.GL_PIXEL_PACK_BUFFER_BINDING));
        s.add("UNIFORM_BUFFER_BINDING", geti(GL31.GL_UNIFORM_BUFFER_BINDING));
        s.add("SHADER_STORAGE_BUFFER_BINDING", geti(GL43.GL_SHADER_STORAGE_BUFFER_BINDING));
        s.add("VERTEX_ARRAY_BINDING", geti(GL30.GL_VERTEX_ARRAY_BINDING));
        s.add("DRAW_BUFFER0", geti(GL20.GL_DRAW_BUFFER0));
        s.add("READ_BUFFER", geti(GL11.GL_READ_BUFFER));
        // Clip control state
        s.add("CLIP_ORIGIN", geti(GL45.GL_CLIP_ORIGIN));
        s.add("CLIP_DEPTH_MODE", geti(GL45.GL_CLIP_DEPTH_MODE));
        s.add("PROVOKING_VERTEX", geti(GL32.GL_PROVOKING_VERTEX));
        // Pixel store alignment
        s.add("PACK_ALIGNMENT", geti(GL11.GL_PACK_ALIGNMENT));
        s.add("UNPACK_ALIGNMENT", geti(GL11.GL_UNPACK_ALIGNMENT));
        // Active texture unit, then the 2D texture and sampler bindings of the first 16 units.
        long activeUnit = geti(GL13.GL_ACTIVE_TEXTURE); // this is GL_TEXTURE0 + index
        s.add("ACTIVE_TEXTURE", activeUnit);
        for (int i = 0; i < 16; i++) {
            try {
                // Changes the active unit as a side effect; this is undone after the loop.
                GL13.glActiveTexture(GL13.GL_TEXTURE0 + i);
                s.add("TEX2D_" + i, geti(GL11.GL_TEXTURE_BINDING_2D));
                s.add("SAMPLER_" + i, geti(GL33.GL_SAMPLER_BINDING));
            } catch (Throwable t) {
                s.add("TEX2D_" + i, Long.MIN_VALUE);
                s.add("SAMPLER_" + i, Long.MIN_VALUE);
            }
        }
        // Restore the previously active texture unit so the query loop above
        // doesn't leave unit 15 active
        try {
            // If the active-unit query failed, the value is Long.MIN_VALUE and no restore happens,
            // so unit 15 stays active.
            if (activeUnit >= GL13.GL_TEXTURE0) GL13.glActiveTexture((int) activeUnit);
        } catch (Throwable ignored) {}
        return s;
    }

    /** Logs the names + before/after values of anything that differs between two snapshots,
     *  followed by any pending GL error. */
    public static void diff(String label, Snapshot before, Snapshot after) {
        // Does nothing unless debugLogging is on, and skips a null snapshot.
        if (!HiResModClient.config.debugLogging || before == null || after == null) return;
        StringBuilder sb = new StringBuilder("[HiRes][GLDIFF ").append(label).append("] ");
        boolean any = false;
        // Only the common prefix is compared, using the names from the before snapshot.
        final int n = Math.min(before.names.size(), after.names.size());
        for (int i = 0; i < n; i++) {
            long b = before.values.get(i);
            long a = after.values.get(i);
            if (b != a) {
                any = true;
                sb.append(before.names.get(i)).append(": ").append(b).append("->").append(a).append("  ");
            }
        }
        System.out.println(any ? sb.toString().trim() : "[HiRes][GLDIFF " + label + "] no global GL state changed");
        try {
            // glGetError returns and clears a single error flag, so each call reports at most one
            // pending error.
            int err = GL11.glGetError();
            if (err != GL11.GL_NO_ERROR) System.out.println("[HiRes][GLDIFF " + label + "] glGetError=0x" + Integer.toHexString(err));
        } catch (Throwable ignored) {}
    }
}
