package com.ralreza.hires;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class BatchCaptureTest {
    @Test
    void batchCapturesFourTimesOfDayOnceAndOtherCommandsReachTheServer() throws Exception {
        try (GameClient client = new GameClient(null)) {
            client.type("/hires batch");
            client.await("[CHAT] §aStarting automated batch capture...");
            client.type("/hires capturetimes");
            client.await("[CHAT] §cBatch capture is already running!");
            Set<Integer> skies = new HashSet<>();
            for (String stage : new String[]{"Day", "Noon", "Night", "Midnight"}) {
                String saved = client.await("[CHAT] Saved screenshot to hires_");
                assertTrue(saved.endsWith("_" + stage.toLowerCase() + ".png"), saved);
                skies.add(GameClient.image(client.saved(saved)).getRGB(10, 10));
                assertTrue(client.printedLine("[CHAT] §eCapturing " + stage + "..."));
            }
            assertEquals(4, skies.size(), "four different skies");
            assertTrue(client.printedLine("[CHAT] §aBatch capture complete."));
            assertFalse(client.printedLine("Unknown command"));
            client.type("/say hi");
            client.await("[CHAT] Unknown command");
        }
    }
}
