// Stand-in for Sodium's config API (not the real Sodium): the current values that enabled-providers read.
package net.caffeinemc.mods.sodium.api.config;

import net.minecraft.resources.Identifier;

@FunctionalInterface
public interface ConfigState {
    boolean readBooleanOption(Identifier id);
}
