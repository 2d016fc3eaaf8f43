// Stand-in for Sodium's config API (not the real Sodium): a button that opens another screen.
package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.function.Consumer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.Identifier;

public class ExternalButtonOptionBuilder extends OptionBuilder {
    public Consumer<Screen> screenConsumer;

    ExternalButtonOptionBuilder(Identifier id) {
        super(id);
    }

    public void setScreenConsumer(Consumer<Screen> screenConsumer) {
        this.screenConsumer = screenConsumer;
    }
}
