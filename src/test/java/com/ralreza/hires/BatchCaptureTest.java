/*
 * Starts the batch command with HDR bracketing and Radiance export on, and checks that a second
 * capture command is refused while it runs. For each of four times of day it expects an hdr_ PNG
 * named after that stage, with a .hdr file beside it. Afterwards other slash commands still pass
 * through to the game.
 */
package com.ralreza.hires;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class BatchCaptureTest {
    @Test
    void batchCapturesFourTimesOfDayOnceAndOtherCommandsReachTheServer() throws Exception {
        try (GameClient client = new GameClient("{\"hdrBracketing\": true, \"hdrExportRadiance\": true}")) {
            client.type("/hires batch");
            client.await("[CHAT] §aStarting automated batch capture...");
            client.type("/hires capturetimes");
            // A second capture command during the batch is rejected, not queued.
            client.await("[CHAT] §cBatch capture is already running!");
            Set<Integer> skies = new HashSet<>();
            for (String stage : new String[]{"Day", "Noon", "Night", "Midnight"}) {
                String saved = client.await("[CHAT] Saved screenshot to ");
                assertTrue(saved.contains(" to hdr_") && saved.endsWith("_" + stage.toLowerCase() + ".png"), saved);
                Path png = client.saved(saved);
                assertTrue(Files.exists(png.resolveSibling(png.getFileName().toString().replace(".png", ".hdr"))), saved);
                // The sky pixel of each stage goes into a set, so four entries mean the four shots
                // show four different skies.
                skies.add(GameClient.image(png).getRGB(10, 10));
                // await skips and consumes lines, so the earlier "Capturing" line is looked up in
                // the full printed history.
                assertTrue(client.printedLine("[CHAT] §eCapturing " + stage + "..."));
            }
            assertEquals(4, skies.size(), "four different skies");
            assertTrue(client.printedLine("[CHAT] §aBatch capture complete."));
            assertFalse(client.printedLine("Unknown command"));
            // A non-hires command must get the normal unknown-command reply, showing the batch
            // left command handling as it was.
            client.type("/say hi");
            client.await("[CHAT] Unknown command");
        }
    }
}
