// Stand-in for Sodium's config API (not the real Sodium): a slider option with a range and step.
package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.function.Function;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class IntegerOptionBuilder extends StatefulOptionBuilder<Integer> {
    public int min;
    public int max;
    public int step = 1;
    public Function<Integer, Component> valueFormatter;

    IntegerOptionBuilder(Identifier id) {
        super(id);
    }

    public void setRange(int min, int max, int step) {
        this.min = min;
        this.max = max;
        this.step = step;
    }

    public void setValueFormatter(Function<Integer, Component> formatter) {
        this.valueFormatter = formatter;
    }

    @Override
    public Integer parse(String text) {
        try {
            int value = Integer.parseInt(text);
            return value >= min && value <= max && (value - min) % step == 0 ? value : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String format(Integer value) {
        return valueFormatter == null ? String.valueOf(value) : valueFormatter.apply(value).getString();
    }
}
