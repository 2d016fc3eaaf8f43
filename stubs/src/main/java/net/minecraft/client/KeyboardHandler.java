// Stand-in for Minecraft (not the real game): key presses click the mappings bound to the key.
package net.minecraft.client;

import net.minecraft.client.input.KeyEvent;

import org.lwjgl.glfw.GLFW;

public class KeyboardHandler {
    public void keyPress(long window, int action, KeyEvent event) {
        // Presses only; Minecraft also routes keys to screens.
        if (action == GLFW.GLFW_PRESS) {
            KeyMapping.click(event.key());
        }
    }
}
