// Stand-in for Sodium's video settings screen (not the real Sodium): the console lines "options" and "option <id> <value>".
package net.caffeinemc.mods.sodium.client.gui;

import java.util.HashMap;
import java.util.Map;

import net.caffeinemc.mods.sodium.api.config.ConfigEntryPoint;
import net.caffeinemc.mods.sodium.api.config.ConfigState;
import net.caffeinemc.mods.sodium.api.config.structure.ConfigBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.ExternalButtonOptionBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.ModOptionsBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.OptionBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.OptionGroupBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.OptionPageBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.StatefulOptionBuilder;
import net.fabricmc.loader.launch.Knot;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

public final class SodiumOptionsGUI {
    private static final ConfigBuilder CONFIG = new ConfigBuilder();
    private static final Map<Identifier, OptionBuilder> OPTIONS = new HashMap<>();
    private static final ConfigState STATE = id -> (Boolean) ((StatefulOptionBuilder<?>) OPTIONS.get(id)).getter.get();

    private SodiumOptionsGUI() {
    }

    public static void registerConfigs() throws ReflectiveOperationException {
        for (ConfigEntryPoint entryPoint : Knot.entrypoints("sodium:config_api_user", ConfigEntryPoint.class)) {
            entryPoint.registerConfigLate(CONFIG);
        }
        for (ModOptionsBuilder mod : CONFIG.mods) {
            for (OptionPageBuilder page : mod.pages) {
                for (OptionGroupBuilder group : page.groups) {
                    group.options.forEach(option -> OPTIONS.put(option.id, option));
                }
            }
        }
    }

    /** Handles a console line meant for this screen; false when the line is not one. */
    public static boolean handle(String line) {
        String[] words = line.split(" ", 3);
        if (line.equals("options")) {
            for (ModOptionsBuilder mod : CONFIG.mods) {
                System.out.printf("[OPTIONS] %s %s icon=%s theme=#%06X%n", mod.name, mod.version, mod.icon, mod.colorTheme.baseThemeRgb);
                for (OptionPageBuilder page : mod.pages) {
                    System.out.println("[OPTIONS] page " + page.name.getString());
                    for (OptionGroupBuilder group : page.groups) {
                        System.out.println("[OPTIONS]   group " + group.name.getString());
                        group.options.forEach(SodiumOptionsGUI::print);
                    }
                }
            }
            return true;
        }
        if (!words[0].equals("option") || words.length < 2) return false;
        OptionBuilder option = OPTIONS.get(Identifier.parse(words[1]));
        if (option == null) {
            System.out.println("[OPTIONS] No option " + words[1]);
        } else if (!option.enabledProvider.apply(STATE)) {
            System.out.println("[OPTIONS] " + option.id + " is disabled");
        } else if (option instanceof ExternalButtonOptionBuilder button) {
            button.screenConsumer.accept(Minecraft.getInstance().screen);
        } else if (words.length == 3) {
            set((StatefulOptionBuilder<?>) option, words[2]);
        } else {
            return false;
        }
        return true;
    }

    private static <V> void set(StatefulOptionBuilder<V> option, String text) {
        V value = option.parse(text);
        if (value == null) {
            System.out.println("[OPTIONS] " + text + " is not a value of " + option.id);
            return;
        }
        option.setter.accept(value);
        option.storageHandler.run();
        System.out.println("[OPTIONS] " + option.id + " = " + option.format(value));
    }

    private static void print(OptionBuilder option) {
        String value = option instanceof StatefulOptionBuilder<?> stateful ? " = " + format(stateful) : "";
        System.out.println("[OPTIONS]     " + option.id + " \"" + option.name.getString() + "\"" + value
                + (option.enabledProvider.apply(STATE) ? "" : " (disabled)"));
    }

    private static <V> String format(StatefulOptionBuilder<V> option) {
        return option.format(option.getter.get());
    }
}
