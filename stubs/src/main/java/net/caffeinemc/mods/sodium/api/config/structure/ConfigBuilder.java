// Stand-in for Sodium's config API (not the real Sodium): creates and keeps the builders a mod fills in.
package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;

public class ConfigBuilder {
    public final List<ModOptionsBuilder> mods = new ArrayList<>();

    public ModOptionsBuilder registerModOptions(String modId) {
        ModOptionsBuilder mod = new ModOptionsBuilder(modId);
        mods.add(mod);
        return mod;
    }

    public ColorThemeBuilder createColorTheme() {
        return new ColorThemeBuilder();
    }

    public OptionPageBuilder createOptionPage() {
        return new OptionPageBuilder();
    }

    public OptionGroupBuilder createOptionGroup() {
        return new OptionGroupBuilder();
    }

    public BooleanOptionBuilder createBooleanOption(Identifier id) {
        return new BooleanOptionBuilder(id);
    }

    public IntegerOptionBuilder createIntegerOption(Identifier id) {
        return new IntegerOptionBuilder(id);
    }

    public <E extends Enum<E>> EnumOptionBuilder<E> createEnumOption(Identifier id, Class<E> type) {
        return new EnumOptionBuilder<>(id, type);
    }

    public ExternalButtonOptionBuilder createExternalButtonOption(Identifier id) {
        return new ExternalButtonOptionBuilder(id);
    }
}
