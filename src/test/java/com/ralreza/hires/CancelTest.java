/*
 * Three ways a capture must end without a file: Escape during settling, leaving the world, and a
 * size over the GPU limit. SLOW_SETTLE stretches settling to 60 frames, so the test can act while
 * the capture is still running.
 */
package com.ralreza.hires;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class CancelTest {
    private static final String SLOW_SETTLE = "{\"settleFrames\": 60}";

    @Test
    void escapeDuringSettleCancelsWithoutAFile() throws Exception {
        try (GameClient client = new GameClient(SLOW_SETTLE)) {
            client.type("key F4");
            // 1708x960 is twice the 854x480 window, which shows the enlarged render target is in
            // use.
            assertTrue(client.statusWhileCapturing().contains("target=1708x960"));
            client.type("key ESCAPE");
            client.await("[CHAT] High-Res capture cancelled.");
            // Gives the client time to restore the window size and HUD before the status is read.
            Thread.sleep(1500);
            String status = client.status();
            assertTrue(status.contains("window=854x480 target=854x480"), status);
            assertTrue(status.contains("hud=shown"), status);
            assertFalse(client.printedLine("Saved screenshot"));
            // Not even the Hi-Res folder is created.
            assertTrue(Files.notExists(client.dir.resolve("screenshots/Hi-Res")));
        }
    }

    @Test
    void leavingTheWorldCancels() throws Exception {
        try (GameClient client = new GameClient(SLOW_SETTLE)) {
            client.type("key F4");
            client.statusWhileCapturing();
            client.type("leave");
            Thread.sleep(1500);
            // level=none confirms the world was left, and the target is back to window size.
            assertTrue(client.status().contains("target=854x480 level=none"));
            assertFalse(client.printedLine("Saved screenshot"));
        }
    }

    @Test
    void aSizeOverTheGpuLimitStartsNoCapture() throws Exception {
        // 2100 * 8 = 16800 pixels wide, over the 16384 limit; 480 * 8 = 3840 would have fitted.
        try (GameClient client = new GameClient("{\"resolutionMultiplier\": 8}", "--width", "2100")) {
            client.type("key F4");
            client.await("[CHAT] [Hi-Res] Capture resolution 16800x3840 exceeds GPU limit of 16384px per dimension.");
            String status = client.status();
            // The target and the HUD stay as they were, so no capture began.
            assertTrue(status.contains("target=2100x480") && status.contains("hud=shown"), status);
        }
    }
}
