// Stand-in for Minecraft (not the real game): runs the frame: GUI extraction, the world, the hand, then the GUI over it.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

public class GameRenderer {
    private final Minecraft minecraft;
    private final RenderTarget mainRenderTarget;
    private final LevelRenderer levelRenderer;
    private final CameraRenderState cameraRenderState = new CameraRenderState();

    public GameRenderer(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.mainRenderTarget = new RenderTarget(width, height);
        this.levelRenderer = new LevelRenderer(minecraft);
    }

    public void extract(DeltaTracker deltaTracker, boolean tick) {
        minecraft.gui.extractRenderState(deltaTracker, !minecraft.gui.hud.isHidden(), true);
    }

    public void render(DeltaTracker deltaTracker, boolean tick) {
        if (minecraft.level != null) renderLevel(deltaTracker);
        minecraft.gui.render(mainRenderTarget);
    }

    public void renderLevel(DeltaTracker deltaTracker) {
        levelRenderer.render(mainRenderTarget, deltaTracker);
        renderItemInHand(cameraRenderState, deltaTracker.getGameTimeDeltaPartialTick(false), new Matrix4f());
    }

    public void renderItemInHand(CameraRenderState cameraRenderState, float partialTick, Matrix4fc projection) {
        int w = mainRenderTarget.width;
        int h = mainRenderTarget.height;
        // Ignores the camera state, the partial tick and the projection, and fills a fixed
        // rectangle where the game renders the held item or arm.
        mainRenderTarget.fill(w * 3 / 4, h * 3 / 4, w * 7 / 8, h, 0xFFE0B090, -1.0F);
    }

    public void resize(int width, int height) {
        mainRenderTarget.resize(width, height);
    }

    public RenderTarget mainRenderTarget() {
        return mainRenderTarget;
    }
}
