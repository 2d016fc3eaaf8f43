// Stand-in for Minecraft (not the real game): blits the finished frame to the window.
package com.mojang.blaze3d.opengl;

import com.mojang.blaze3d.textures.GpuTextureView;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL45C;

public class GlCommandEncoder {
    private final GlDevice device;
    private final int drawFbo;

    public GlCommandEncoder(GlDevice device) {
        this.device = device;
        this.drawFbo = GL45C.glCreateFramebuffers();
    }

    public void presentTexture(GpuTextureView textureView, int swapchainWidth, int swapchainHeight) {
        GlTexture texture = (GlTexture) textureView.texture();
        GL11C.glDisable(GL11C.GL_SCISSOR_TEST);
        device.directStateAccess().bindFrameBufferTextures(drawFbo, texture.glId(), 0, 0, GL30C.GL_FRAMEBUFFER);
        device.directStateAccess().blitFrameBuffers(drawFbo, 0, 0, 0, textureView.getWidth(0), textureView.getHeight(0),
                0, 0, swapchainWidth, swapchainHeight, GL11C.GL_COLOR_BUFFER_BIT, GL11C.GL_NEAREST);
    }
}
