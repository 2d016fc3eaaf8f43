// Stand-in for Sodium's config API (not the real Sodium): a page of option groups.
package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class OptionPageBuilder {
    public final List<OptionGroupBuilder> groups = new ArrayList<>();
    public Component name;

    public void setName(Component name) {
        this.name = name;
    }

    public void addOptionGroup(OptionGroupBuilder group) {
        groups.add(group);
    }
}
