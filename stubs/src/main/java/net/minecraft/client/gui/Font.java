// Stand-in for Minecraft (not the real game): the text renderer; text is recorded, not drawn.
package net.minecraft.client.gui;

public class Font {
}
