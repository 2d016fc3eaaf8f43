// Stand-in for Sodium's config API (not the real Sodium): a group of options.
package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class OptionGroupBuilder {
    public final List<OptionBuilder> options = new ArrayList<>();
    public Component name;

    public void setName(Component name) {
        this.name = name;
    }

    public void addOption(OptionBuilder option) {
        options.add(option);
    }
}
