/*
 * During a capture, replaces presentation of the frame texture to the window with a linear blit
 * scaled to the native window size. The texture is attached to the encoder's draw framebuffer,
 * which serves as the blit source, with the window framebuffer as the destination. The GL state
 * touched (scissor, sRGB, depth and color masks, viewport and framebuffer bindings) is saved first
 * and restored in a finally block. Vanilla presentation is cancelled only when the blit path
 * completes without throwing.
 */
package com.ralreza.hires.mixin;

import com.mojang.blaze3d.opengl.DirectStateAccess;
import com.mojang.blaze3d.opengl.GlCommandEncoder;
import com.mojang.blaze3d.opengl.GlDevice;
import com.mojang.blaze3d.opengl.GlTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.ralreza.hires.HiResModClient;
import com.ralreza.hires.render.HighResFramebuffer;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.system.MemoryStack;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GlCommandEncoder.class)
public abstract class GlCommandEncoderMixin {

    @Shadow
    private GlDevice device;

    @Shadow
    private int drawFbo;

    @Inject(method = "presentTexture", at = @At("HEAD"), cancellable = true)
    private void onPresentTexture(GpuTextureView textureView, int swapchainWidth, int swapchainHeight, CallbackInfo ci) {
        if (!HighResFramebuffer.isCapturing) return;

        try {
            int textureWidth = textureView.getWidth(0);
            int textureHeight = textureView.getHeight(0);
            // Use native dimensions to account for GUI Scale
            int dstWidth = HighResFramebuffer.nativeWidth > 0 ? HighResFramebuffer.nativeWidth : swapchainWidth;
            int dstHeight = HighResFramebuffer.nativeHeight > 0 ? HighResFramebuffer.nativeHeight : swapchainHeight;

            GlTexture texture = (GlTexture) textureView.texture();
            int textureGlId = texture.glId();

            // Saved before anything changes so the finally block can restore it even if the blit
            // throws.
            boolean prevScissor = GL11C.glIsEnabled(GL11C.GL_SCISSOR_TEST);
            boolean prevSrgb = GL11C.glIsEnabled(GL30C.GL_FRAMEBUFFER_SRGB);
            boolean prevDepthMask = GL11C.glGetBoolean(GL11C.GL_DEPTH_WRITEMASK);
            int prevDrawFbo = GL11C.glGetInteger(GL30C.GL_DRAW_FRAMEBUFFER_BINDING);
            int prevReadFbo = GL11C.glGetInteger(GL30C.GL_READ_FRAMEBUFFER_BINDING);

            try (MemoryStack stack = MemoryStack.stackPush()) {
                IntBuffer prevViewport = stack.mallocInt(4);
                GL11C.glGetIntegerv(GL11C.GL_VIEWPORT, prevViewport);
                ByteBuffer prevColorMask = stack.malloc(4);
                GL11C.glGetBooleanv(GL11C.GL_COLOR_WRITEMASK, prevColorMask);

                try {
                    // Scissor off and all write masks on so the blit covers the whole destination;
                    // framebuffer sRGB lets GL encode on write when the target supports it.
                    GL11C.glDisable(GL11C.GL_SCISSOR_TEST);
                    GL11C.glViewport(0, 0, dstWidth, dstHeight);
                    GL11C.glDepthMask(true);
                    GL11C.glColorMask(true, true, true, true);
                    GL11C.glEnable(GL30C.GL_FRAMEBUFFER_SRGB);

                    DirectStateAccess dsa = device.directStateAccess();
                    // Attaches the texture to the encoder's draw framebuffer so it can be read as
                    // the blit source.
                    dsa.bindFrameBufferTextures(this.drawFbo, textureGlId, 0, 0, GL30C.GL_FRAMEBUFFER);

                    // Source is drawFbo and destination is framebuffer 0, the window; for example,
                    // a 7680x4320 texture drawn into a 1920x1080 window is scaled by 1/4 with
                    // linear filtering.
                    dsa.blitFrameBuffers(this.drawFbo, 0, 0, 0, textureWidth, textureHeight,
                            0, 0, dstWidth, dstHeight, GL11C.GL_COLOR_BUFFER_BIT, GL11C.GL_LINEAR);
                } finally {
                    GL30C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, prevDrawFbo);
                    GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, prevReadFbo);
                    GL11C.glViewport(prevViewport.get(0), prevViewport.get(1), prevViewport.get(2), prevViewport.get(3));
                    GL11C.glColorMask(prevColorMask.get(0) != 0, prevColorMask.get(1) != 0, prevColorMask.get(2) != 0, prevColorMask.get(3) != 0);
                    GL11C.glDepthMask(prevDepthMask);
                    if (prevScissor) GL11C.glEnable(GL11C.GL_SCISSOR_TEST); else GL11C.glDisable(GL11C.GL_SCISSOR_TEST);
                    if (prevSrgb) GL11C.glEnable(GL30C.GL_FRAMEBUFFER_SRGB); else GL11C.glDisable(GL30C.GL_FRAMEBUFFER_SRGB);
                }
            }
            // Reached only after the blit and the state restore finish, so vanilla presentation is
            // skipped.
            ci.cancel();
        } catch (Throwable t) {
            // On failure the hook returns without cancelling, so vanilla presents the frame; the
            // trace is printed only when debug logging is on.
            if (HiResModClient.config.debugLogging) {
                t.printStackTrace();
            }
        }
    }
}
