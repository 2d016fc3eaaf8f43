// Stand-in for Sodium's config API (not the real Sodium): a mod's accent colour.
package net.caffeinemc.mods.sodium.api.config.structure;

public class ColorThemeBuilder {
    public int baseThemeRgb;

    public void setBaseThemeRGB(int rgb) {
        this.baseThemeRgb = rgb;
    }
}
