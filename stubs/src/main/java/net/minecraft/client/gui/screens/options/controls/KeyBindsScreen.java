// Stand-in for Minecraft (not the real game): the Controls screen; opening it lists the key mappings by their English names.
package net.minecraft.client.gui.screens.options.controls;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mojang.blaze3d.platform.InputConstants;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.loader.launch.Knot;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;

public class KeyBindsScreen extends Screen {
    private final Screen lastScreen;
    private final Options options;

    public KeyBindsScreen(Screen lastScreen, Options options) {
        this.lastScreen = lastScreen;
        this.options = options;
    }

    @Override
    public void init() {
        Map<String, String> language = new HashMap<>();
        for (String modId : Knot.modIds()) {
            // Names come only from the en_us.json of each mod listed by the launcher, whatever
            // language is set. Minecraft uses the selected language and falls back to English.
            try (InputStream in = KeyBindsScreen.class.getClassLoader().getResourceAsStream("assets/" + modId + "/lang/en_us.json")) {
                if (in != null) {
                    language.putAll(new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
                            new TypeToken<Map<String, String>>() { }.getType()));
                }
            } catch (java.io.IOException ignored) {
                // a mod without a readable language file keeps its raw keys
            }
        }
        for (KeyMapping mapping : options.keyMappings) {
            String category = "key.category." + mapping.getCategory().id().namespace() + "." + mapping.getCategory().id().path();
            try {
                System.out.println("[SCREEN]   " + language.getOrDefault(category, category) + " / "
                        + language.getOrDefault(mapping.getName(), mapping.getName()) + ": " + InputConstants.getKeyName(mapping.getKey()));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
