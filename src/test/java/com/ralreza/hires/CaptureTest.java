/*
 * Checks a default F4 capture: twice the window size, announced in chat and by a toast and a
 * sound, with no HUD or hand, and the window size restored afterwards. With a shader pack on, the
 * hand stays in the shot. A second test checks a custom size, a lowercased prefix and saving
 * straight into screenshots.
 */
package com.ralreza.hires;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class CaptureTest {
    @Test
    void f4SavesTheWorldAtTwiceTheWindowWithoutHudOrHand() throws Exception {
        try (GameClient client = new GameClient(null)) {
            client.type("key F4");
            BufferedImage image = GameClient.image(client.saved(client.await("[CHAT] Saved screenshot to hires_")));
            assertTrue(client.printedLine("[TOAST] Screenshot Saved: hires_"));
            assertTrue(client.printedLine("[SOUND] minecraft:ui.toast.in"));
            // 1708x960 is 854x480 times the default multiplier of 2.
            assertEquals(1708, image.getWidth());
            assertEquals(960, image.getHeight());
            // Sky at the top left, ground at the bottom left and a block below the centre must all
            // differ, proving a real scene was rendered.
            int sky = image.getRGB(10, 10);
            int ground = image.getRGB(10, 950);
            int block = image.getRGB(854, 600);
            assertNotEquals(sky, ground);
            assertNotEquals(ground, block);
            assertNotEquals(sky, block);
            // Near the bottom centre, where the hotbar would be drawn, only ground may show.
            assertEquals(ground, image.getRGB(854, 955), "no hotbar");
            // The lower right, where the hand would be, must also show plain ground.
            assertEquals(ground, image.getRGB(1380, 900), "no hand");
            assertTrue(client.status().contains("window=854x480 target=854x480"));

            // With a shader pack in use the hand stays in the shot.
            client.type("shaderpack on");
            client.type("key F4");
            BufferedImage withPack = GameClient.image(client.saved(client.await("[CHAT] Saved screenshot to hires_")));
            // With the shader pack on, the same spot differs from the ground, so the hand was
            // drawn.
            assertNotEquals(ground, withPack.getRGB(1380, 900), "hand");
        }
    }

    @Test
    void customSizePrefixAndNoSubfolder() throws Exception {
        String config = "{\"useCustomResolution\": true, \"customWidth\": 1000, \"customHeight\": 600,"
                + " \"prefix\": \"RENDER\", \"useSubfolder\": false}";
        try (GameClient client = new GameClient(config)) {
            client.type("key F4");
            // Configured as RENDER, the prefix shows up lowercased in the file name.
            String line = client.await("[CHAT] Saved screenshot to render_");
            // Resolved under screenshots directly, because saved() would look in the Hi-Res
            // subfolder, which useSubfolder false leaves out.
            Path file = client.dir.resolve("screenshots").resolve(line.substring(line.indexOf("render_")));
            BufferedImage image = GameClient.image(file);
            assertEquals(1000, image.getWidth());
            assertEquals(600, image.getHeight());
            assertTrue(Files.notExists(client.dir.resolve("screenshots/Hi-Res")));
        }
    }
}
