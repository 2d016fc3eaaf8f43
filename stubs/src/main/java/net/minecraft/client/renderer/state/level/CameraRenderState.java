// Stand-in for Minecraft (not the real game): the camera state handed to the hand renderer.
package net.minecraft.client.renderer.state.level;

public class CameraRenderState {
}
