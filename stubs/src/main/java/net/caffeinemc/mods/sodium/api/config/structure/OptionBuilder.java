// Stand-in for Sodium's config API (not the real Sodium): what every option has: id, name, tooltip and when it is enabled.
package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.function.Function;

import net.caffeinemc.mods.sodium.api.config.ConfigState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public abstract class OptionBuilder {
    public final Identifier id;
    public Component name;
    public Component tooltip;
    public Function<ConfigState, Boolean> enabledProvider = state -> true;
    public Identifier[] enabledDependencies = new Identifier[0];

    OptionBuilder(Identifier id) {
        this.id = id;
    }

    public void setName(Component name) {
        this.name = name;
    }

    public void setTooltip(Component tooltip) {
        this.tooltip = tooltip;
    }

    public void setEnabledProvider(Function<ConfigState, Boolean> provider, Identifier... dependencies) {
        this.enabledProvider = provider;
        this.enabledDependencies = dependencies;
    }
}
