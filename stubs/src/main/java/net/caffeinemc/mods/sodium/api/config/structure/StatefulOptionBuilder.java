// Stand-in for Sodium's config API (not the real Sodium): an option with a value: default, binding to the mod's state, storage and display.
package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.resources.Identifier;

public abstract class StatefulOptionBuilder<V> extends OptionBuilder {
    public V defaultValue;
    public Consumer<V> setter;
    public Supplier<V> getter;
    public Runnable storageHandler = () -> { };

    StatefulOptionBuilder(Identifier id) {
        super(id);
    }

    public void setDefaultValue(V value) {
        this.defaultValue = value;
    }

    public void setBinding(Consumer<V> setter, Supplier<V> getter) {
        this.setter = setter;
        this.getter = getter;
    }

    public void setStorageHandler(Runnable storageHandler) {
        this.storageHandler = storageHandler;
    }

    /** The value a control would offer for the text, or null when no control can show it. */
    public abstract V parse(String text);

    public String format(V value) {
        return String.valueOf(value);
    }
}
