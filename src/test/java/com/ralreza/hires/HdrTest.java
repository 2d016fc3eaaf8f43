/*
 * The first test checks bracketed HDR: the first exposure's gamma, a fused PNG at twice the window
 * size, a Radiance header with the right dimensions, and an EXR data window. It also checks that
 * gamma returns to 0.5 afterwards. With the tonemapped PNG skipped, only the EXR is written. The
 * second test checks that a bracket started while the previous one is still being written is fused
 * as well.
 */
package com.ralreza.hires;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class HdrTest {
    @Test
    void threeExposuresFuseIntoPngHdrAndExrThenSidecarOnly() throws Exception {
        String config = "{\"hdrBracketing\": true, \"hdrExportRadiance\": true, \"hdrExportExr\": true, \"settleFrames\": 30}";
        try (GameClient client = new GameClient(config)) {
            client.type("key F4");
            // Compared as the exact double string, so the rounding of the subtraction (0.5 - 0.4
            // here) is part of the expected value.
            assertEquals("0.09999999999999998", GameClient.field(client.statusWhileCapturing(), "gamma"), "first exposure at gamma - spread");
            Path png = client.saved(client.await("[CHAT] Saved screenshot to hdr_"));
            assertEquals(1708, GameClient.image(png).getWidth());
            String base = png.getFileName().toString().replace(".png", "");

            byte[] radiance = Files.readAllBytes(png.resolveSibling(base + ".hdr"));
            // "-Y 960 +X 1708" means 960 rows from top to bottom, each 1708 pixels wide.
            String header = new String(radiance, 0, 64, StandardCharsets.US_ASCII);
            assertTrue(header.startsWith("#?RADIANCE\n") && header.contains("\n-Y 960 +X 1708\n"), header);

            ByteBuffer exr = ByteBuffer.wrap(Files.readAllBytes(png.resolveSibling(base + ".exr"))).order(ByteOrder.LITTLE_ENDIAN);
            // The OpenEXR magic number, read little-endian.
            assertEquals(20000630, exr.getInt(0));
            // The 17 bytes skipped are "dataWindow\0" (11) and "box2i\0" (6). A 4-byte size of 16
            // follows, then xMin, yMin, xMax, yMax, so window+12 and window+16 are the inclusive
            // maxima 1707 and 959.
            int window = new String(exr.array(), StandardCharsets.ISO_8859_1).indexOf("dataWindow\0box2i\0") + 17;
            assertEquals(16, exr.getInt(window));
            assertEquals(1707, exr.getInt(window + 12));
            assertEquals(959, exr.getInt(window + 16));
            assertEquals("0.5", GameClient.field(client.status(), "gamma"));

            client.type("option hires:hdr_skip_tonemapped_png true");
            // Waits for the confirmation so the option is in effect before F4 is pressed.
            client.await("[OPTIONS] hires:hdr_skip_tonemapped_png = true");
            client.type("key F4");
            String line = client.await("[CHAT] Saved screenshot to hdr_");
            // With the PNG skipped, the chat line names the .exr file.
            assertTrue(line.endsWith(".exr"), line);
            assertTrue(Files.exists(client.saved(line)));
            assertFalse(Files.exists(client.saved(line.replace(".exr", ".png"))));
        }
    }

    @Test
    void aBracketTakenWhileTheLastOneIsStillWrittenIsFusedToo() throws Exception {
        // A 2048x2048 target with no settle frames makes the second F4 likely to land while the
        // first bracket is still being written.
        String config = "{\"hdrBracketing\": true, \"useCustomResolution\": true, \"customWidth\": 2048, \"customHeight\": 2048, \"settleFrames\": 0}";
        try (GameClient client = new GameClient(config)) {
            client.type("key F4");
            // Waits for the first capture's sound before pressing F4 again.
            client.await("[SOUND]");
            client.type("key F4");
            client.await("[CHAT] Saved screenshot to hdr_");
            String second = client.await("[CHAT] Saved screenshot to ");
            // The second result must also be an hdr_ file, which shows it was fused.
            assertTrue(second.contains(" to hdr_"), second);
        }
    }
}
