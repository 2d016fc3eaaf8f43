// Stand-in for Sodium's config API (not the real Sodium): an option that picks one constant of an enum.
package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.function.Function;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class EnumOptionBuilder<E extends Enum<E>> extends StatefulOptionBuilder<E> {
    public final Class<E> type;
    public Function<E, Component> elementNameProvider;

    EnumOptionBuilder(Identifier id, Class<E> type) {
        super(id);
        this.type = type;
    }

    public void setElementNameProvider(Function<E, Component> provider) {
        this.elementNameProvider = provider;
    }

    @Override
    public E parse(String text) {
        for (E constant : type.getEnumConstants()) {
            if (constant.name().equals(text)) return constant;
        }
        return null;
    }

    @Override
    public String format(E value) {
        return elementNameProvider == null ? value.name() : elementNameProvider.apply(value).getString();
    }
}
