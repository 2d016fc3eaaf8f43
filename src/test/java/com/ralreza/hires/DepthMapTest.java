/*
 * With depth export on, a depth_ PNG is written next to the capture. It is 16-bit by default, sky
 * is 0 and nearer surfaces are brighter. After the 16-bit option is turned off, the next depth map
 * is 8-bit.
 */
package com.ralreza.hires;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.Raster;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class DepthMapTest {
    @Test
    void depthMapIs16BitWithNearerBrighterThen8Bit() throws Exception {
        try (GameClient client = new GameClient("{\"exportDepthMap\": true}")) {
            client.type("key F4");
            client.await("[CHAT] Saved screenshot to hires_");
            // The depth map is written on its own thread, so it is polled for instead of being
            // tied to the chat line.
            Path depth = client.awaitFile("screenshots/Hi-Res", "depth_");
            // Byte 24 is the IHDR bit depth: 8 signature + 4 length + 4 type + 4 width + 4 height.
            assertEquals(16, Files.readAllBytes(depth)[24], "IHDR bit depth");
            Raster raster = GameClient.image(depth).getRaster();
            assertEquals(1708, raster.getWidth());
            int sky = raster.getSample(10, 10, 0);
            int ground = raster.getSample(10, 950, 0);
            int block = raster.getSample(854, 600, 0);
            assertEquals(0, sky);
            assertTrue(block > ground && ground > sky, block + " > " + ground + " > " + sky);

            // Deleted first because awaitFile returns any file with the prefix, so only the new
            // 8-bit map can match.
            Files.delete(depth);
            client.type("option hires:depth_map_16bit false");
            client.type("key F4");
            client.await("[CHAT] Saved screenshot to hires_");
            assertEquals(8, Files.readAllBytes(client.awaitFile("screenshots/Hi-Res", "depth_"))[24], "IHDR bit depth");
        }
    }
}
