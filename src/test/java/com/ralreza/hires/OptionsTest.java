/*
 * Walks the options screen through the console. It checks the mod header, the pages and the
 * entries with their values, then rejects an invalid multiplier and an edit to a disabled entry.
 * Accepted changes are saved to config/hires.json at once and used by the next capture. Finally
 * the keybind entry opens the controls screen with the F4 binding.
 */
package com.ralreza.hires;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class OptionsTest {
    @Test
    void optionsPagesBindToTheConfigAndTheKeyButtonOpensControls() throws Exception {
        try (GameClient client = new GameClient(null)) {
            client.type("options");
            client.await("[OPTIONS] Hi-Res 1.0.0 icon=hires:icon.png theme=#A855F7");
            client.await("[OPTIONS] page Capture");
            client.await("[OPTIONS]     hires:multiplier \"Resolution Multiplier\" = 2x");
            // Disabled because custom resolution is off by default.
            client.await("[OPTIONS]     hires:custom_width \"Custom Width\" = 3840px (disabled)");

            client.type("option hires:multiplier 9");
            // 9 is not one of the multiplier's allowed values, so it is refused.
            client.await("[OPTIONS] 9 is not a value of hires:multiplier");
            client.type("option hires:custom_width 2000");
            client.await("[OPTIONS] hires:custom_width is disabled");
            client.type("option hires:multiplier 3");
            client.await("[OPTIONS] hires:multiplier = 3x");
            client.type("option hires:prefix RENDER");
            // The prefix is stored in lowercase.
            client.await("[OPTIONS] hires:prefix = render");
            // The config file already holds the new multiplier before any capture.
            assertEquals(3, JsonParser.parseString(Files.readString(client.dir.resolve("config/hires.json")))
                    .getAsJsonObject().get("resolutionMultiplier").getAsInt());

            client.type("key F4");
            BufferedImage image = GameClient.image(client.saved(client.await("[CHAT] Saved screenshot to render_")));
            // 854 * 3 = 2562, so the new multiplier was applied.
            assertEquals(2562, image.getWidth());

            client.type("option hires:configure_keybind");
            client.await("[SCREEN] KeyBindsScreen");
            // The first indented screen line must be this mod's binding, shown with its F4 key.
            assertTrue(client.await("[SCREEN]   ").endsWith("Hi-Res / Capture High-Res Screenshot: F4"));
        }
    }
}
