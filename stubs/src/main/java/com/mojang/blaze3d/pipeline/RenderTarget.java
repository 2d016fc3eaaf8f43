// Stand-in for Minecraft (not the real game): an OpenGL framebuffer with a colour and a depth texture.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.opengl.GlTexture;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL45C;

public class RenderTarget {
    public int width;
    public int height;
    private final int frameBufferId = GL45C.glCreateFramebuffers();
    private GlTexture colorTexture;
    private GlTexture depthTexture;
    private GpuTextureView colorTextureView;

    public RenderTarget(int width, int height) {
        resize(width, height);
    }

    public void resize(int width, int height) {
        if (colorTexture != null) {
            colorTexture.close();
            depthTexture.close();
        }
        this.width = width;
        this.height = height;
        colorTexture = new GlTexture(GL11C.GL_RGBA8, width, height);
        depthTexture = new GlTexture(GL30C.GL_DEPTH_COMPONENT32F, width, height);
        colorTextureView = new GpuTextureView(colorTexture);
        GL45C.glNamedFramebufferTexture(frameBufferId, GL30C.GL_COLOR_ATTACHMENT0, colorTexture.glId(), 0);
        GL45C.glNamedFramebufferTexture(frameBufferId, GL30C.GL_DEPTH_ATTACHMENT, depthTexture.glId(), 0);
    }

    public GpuTexture getColorTexture() {
        return colorTexture;
    }

    public GpuTextureView getColorTextureView() {
        return colorTextureView;
    }

    public void bindWrite() {
        GL30C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, frameBufferId);
        GL11C.glViewport(0, 0, width, height);
    }

    /** Clears a rectangle given from the top-left to a colour (0xAARRGGBB) and, when depth >= 0, to a depth. */
    public void fill(int x0, int y0, int x1, int y1, int argb, float depth) {
        GL11C.glEnable(GL11C.GL_SCISSOR_TEST);
        GL11C.glScissor(x0, height - y1, Math.max(0, x1 - x0), Math.max(0, y1 - y0));
        GL11C.glClearColor((argb >> 16 & 0xFF) / 255.0F, (argb >> 8 & 0xFF) / 255.0F, (argb & 0xFF) / 255.0F, 1.0F);
        int mask = GL11C.GL_COLOR_BUFFER_BIT;
        if (depth >= 0) {
            GL11C.glClearDepth(depth);
            GL11C.glDepthMask(true);
            mask |= GL11C.GL_DEPTH_BUFFER_BIT;
        }
        GL11C.glClear(mask);
        GL11C.glClearDepth(1.0D);
        GL11C.glDisable(GL11C.GL_SCISSOR_TEST);
    }
}
