// Stand-in for Minecraft (not the real game): the OpenGL device.
package com.mojang.blaze3d.opengl;

public class GlDevice {
    private final DirectStateAccess directStateAccess = new DirectStateAccess();

    public DirectStateAccess directStateAccess() {
        return directStateAccess;
    }
}
