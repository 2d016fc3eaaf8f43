// Stand-in for Minecraft (not the real game): framebuffer operations through OpenGL 4.5 direct state access.
package com.mojang.blaze3d.opengl;

import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL45C;

public class DirectStateAccess {
    public void bindFrameBufferTextures(int fbo, int colorTexture, int depthTexture, int mipLevel, int target) {
        GL45C.glNamedFramebufferTexture(fbo, GL30C.GL_COLOR_ATTACHMENT0, colorTexture, mipLevel);
        GL45C.glNamedFramebufferTexture(fbo, GL30C.GL_DEPTH_ATTACHMENT, depthTexture, mipLevel);
    }

    public void blitFrameBuffers(int readFbo, int drawFbo, int srcX0, int srcY0, int srcX1, int srcY1,
            int dstX0, int dstY0, int dstX1, int dstY1, int mask, int filter) {
        GL45C.glBlitNamedFramebuffer(readFbo, drawFbo, srcX0, srcY0, srcX1, srcY1, dstX0, dstY0, dstX1, dstY1, mask, filter);
    }
}
