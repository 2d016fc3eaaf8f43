// Stand-in for Sodium's config API (not the real Sodium): an on/off option.
package net.caffeinemc.mods.sodium.api.config.structure;

import net.minecraft.resources.Identifier;

public class BooleanOptionBuilder extends StatefulOptionBuilder<Boolean> {
    BooleanOptionBuilder(Identifier id) {
        super(id);
    }

    @Override
    public Boolean parse(String text) {
        return text.equals("true") || text.equals("false") ? Boolean.valueOf(text) : null;
    }
}
