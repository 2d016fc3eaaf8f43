// Stand-in for Sodium's config API (not the real Sodium): one mod's options: name, version, icon, theme and pages.
package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;

public class ModOptionsBuilder {
    public final String modId;
    public final List<OptionPageBuilder> pages = new ArrayList<>();
    public String name;
    public String version;
    public Identifier icon;
    public ColorThemeBuilder colorTheme;

    ModOptionsBuilder(String modId) {
        this.modId = modId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setNonTintedIcon(Identifier icon) {
        this.icon = icon;
    }

    public void setColorTheme(ColorThemeBuilder colorTheme) {
        this.colorTheme = colorTheme;
    }

    public void addPage(OptionPageBuilder page) {
        pages.add(page);
    }
}
