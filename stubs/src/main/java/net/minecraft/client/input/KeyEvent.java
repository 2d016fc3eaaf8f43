// Stand-in for Minecraft (not the real game): a key press from the window.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
}
