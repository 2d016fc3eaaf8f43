// Stand-in for Minecraft (not the real game): an OpenGL 2D texture with immutable storage.
package com.mojang.blaze3d.opengl;

import com.mojang.blaze3d.textures.GpuTexture;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL45C;

public class GlTexture extends GpuTexture {
    private final int id;

    public GlTexture(int internalFormat, int width, int height) {
        super(width, height);
        this.id = GL45C.glCreateTextures(GL11C.GL_TEXTURE_2D);
        GL45C.glTextureStorage2D(id, 1, internalFormat, width, height);
    }

    public int glId() {
        return id;
    }

    public void close() {
        GL11C.glDeleteTextures(id);
    }
}
