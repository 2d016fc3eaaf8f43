// Stand-in for Minecraft (not the real game): a screen; opening one prints it.
package net.minecraft.client.gui.screens;

public abstract class Screen {
    /**
     * No title or size; Minecraft sets both first.
     */
    public void init() {
    }
}
