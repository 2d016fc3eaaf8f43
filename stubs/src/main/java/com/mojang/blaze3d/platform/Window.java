// Stand-in for Minecraft (not the real game): a GLFW window with an OpenGL 4.5 core context.
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;

public final class Window {
    public final long handle;
    private int width;
    private int height;
    private int screenWidth;
    private int screenHeight;
    private int guiScale;

    public Window(int width, int height) {
        GLFW.glfwInitHint(GLFW.GLFW_PLATFORM, GLFW.GLFW_PLATFORM_X11);
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW could not be initialised");
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 4);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 5);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        handle = GLFW.glfwCreateWindow(width, height, "Minecraft", 0L, 0L);
        if (handle == 0L) throw new IllegalStateException("No OpenGL 4.5 window could be created");
        GLFW.glfwMakeContextCurrent(handle);
        GL.createCapabilities();
        int[] w = new int[1];
        int[] h = new int[1];
        GLFW.glfwGetFramebufferSize(handle, w, h);
        this.width = w[0];
        this.height = h[0];
        GLFW.glfwGetWindowSize(handle, w, h);
        this.screenWidth = w[0];
        this.screenHeight = h[0];
        GLFW.glfwSetFramebufferSizeCallback(handle, (window, fw, fh) -> { this.width = fw; this.height = fh; });
        GLFW.glfwSetWindowSizeCallback(handle, (window, sw, sh) -> { this.screenWidth = sw; this.screenHeight = sh; });
        setGuiScale(calculateScale());
    }

    /** The largest scale that keeps at least 320x240 GUI pixels, as the automatic GUI scale does. */
    private int calculateScale() {
        // Minecraft's calculateScale takes the GUI scale option and a forced-Unicode flag, stops
        // early at a nonzero chosen scale and makes an odd result even under forced Unicode; this
        // stub always returns the largest fitting scale, as with the option at auto.
        int scale = 1;
        while (width / (scale + 1) >= 320 && height / (scale + 1) >= 240) scale++;
        return scale;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public int getGuiScale() {
        return guiScale;
    }

    public void setGuiScale(int scale) {
        this.guiScale = scale;
    }

    public int getGuiScaledWidth() {
        return (int) Math.ceil((double) width / guiScale);
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil((double) height / guiScale);
    }
}
