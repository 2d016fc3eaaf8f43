// Stand-in for Minecraft (not the real game): a GPU texture of a real size.
package com.mojang.blaze3d.textures;

public abstract class GpuTexture {
    private final int width;
    private final int height;

    protected GpuTexture(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth(int mipLevel) {
        return width >> mipLevel;
    }

    public int getHeight(int mipLevel) {
        return height >> mipLevel;
    }
}
