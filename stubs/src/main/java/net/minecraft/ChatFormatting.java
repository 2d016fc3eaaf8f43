// Stand-in for Minecraft (not the real game): chat formatting codes.
package net.minecraft;

public enum ChatFormatting {
    /**
     * Only two values; Minecraft has every code.
     */
    LIGHT_PURPLE,
    BOLD
}
