/*
 * During a capture's settle phase the day time, star angle and frame time must hold still, and
 * they must move again once the shot is saved.
 */
package com.ralreza.hires;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FrozenWorldTest {
    @Test
    void clockCelestialAnglesAndIrisTimeHoldDuringACapture() throws Exception {
        try (GameClient client = new GameClient("{\"settleFrames\": 60}")) {
            client.type("/time set 13000");
            // Lets the time change take effect before the capture starts.
            Thread.sleep(500);
            client.type("key F4");
            String first = client.statusWhileCapturing();
            Thread.sleep(400);
            String second = client.status();
            // Checks that the second sample still falls inside settling, so the equal values
            // really come from the freeze.
            assertTrue(second.contains("Stabilizing Shaders..."), second);
            for (String name : new String[]{"dayTime", "starAngle", "frameTime"}) {
                assertEquals(GameClient.field(first, name), GameClient.field(second, name), name);
            }
            client.await("[CHAT] Saved screenshot to hires_");
            String after = client.status();
            // The same 400 ms gap after the save must now show every value changed.
            Thread.sleep(400);
            String later = client.status();
            assertNotEquals(GameClient.field(after, "dayTime"), GameClient.field(later, "dayTime"));
            assertNotEquals(GameClient.field(after, "starAngle"), GameClient.field(later, "starAngle"));
            assertNotEquals(GameClient.field(after, "frameTime"), GameClient.field(later, "frameTime"));
        }
    }
}
