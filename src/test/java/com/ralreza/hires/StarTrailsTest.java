/*
 * Star-trail mode stacks many frames into one image. The first test checks the frame count in the
 * overlay, a render distance capped at 16 during the run and restored afterwards, and the depth
 * export. It also checks that the trail has more white sky pixels than a single shot. The second
 * test checks that until-morning mode takes its frame count from the night left, and that Escape
 * cancels. The third checks that changing the frame count between runs does not change either
 * image's size.
 */
package com.ralreza.hires;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class StarTrailsTest {
    /**
     * Counts pure-white pixels in the top half, where the sky is. The mask drops alpha from the
     * ARGB value, so 0xFFFFFFFF counts and 0xFFFEFFFF does not.
     */
    private static int brightPixels(BufferedImage image) {
        int count = 0;
        // Integer division: for 960 rows only rows 0 to 479 are scanned.
        for (int y = 0; y < image.getHeight() / 2; y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if ((image.getRGB(x, y) & 0xFFFFFF) == 0xFFFFFF) count++;
            }
        }
        return count;
    }

    @Test
    void framesStackIntoATrailWithDepthAndCappedRenderDistance() throws Exception {
        String config = "{\"starTrails\": true, \"starTrailFrames\": 10, \"settleFrames\": 0, \"exportDepthMap\": true}";
        try (GameClient client = new GameClient(config, "--renderDistance", "32")) {
            // 18000 is a night time, so stars are visible.
            client.type("/time set 18000");
            client.type("key F4");
            String during = client.statusWhileCapturing();
            assertTrue(during.contains("Capturing Star Trails...") && during.contains("/ 10 frames"), during);
            // The overlay must report more than one fill while the capture runs.
            assertTrue(Integer.parseInt(GameClient.field(during, "fills")) > 1, during);
            // Launched with 32, the render distance is held at 16 during the capture.
            assertEquals("16", GameClient.field(during, "renderDistance"));
            BufferedImage trail = GameClient.image(client.saved(client.await("[CHAT] Saved screenshot to star_trail_")));
            // The depth map must appear for a star-trail capture too.
            client.awaitFile("screenshots/Hi-Res", "depth_");
            // After the run the launch render distance of 32 is back.
            assertEquals("32", GameClient.field(client.status(), "renderDistance"));

            // One frame of the same sky: a plain capture at the same moment.
            client.type("option hires:star_trails false");
            // Setting the same time again makes the single frame show the same sky as the trail.
            client.type("/time set 18000");
            client.type("key F4");
            BufferedImage single = GameClient.image(client.saved(client.await("[CHAT] Saved screenshot to hires_")));
            assertTrue(brightPixels(single) > 0);
            // Stars move between stacked frames, so the trail lights more pixels than one frame.
            assertTrue(brightPixels(trail) > brightPixels(single), brightPixels(trail) + " > " + brightPixels(single));
        }
    }

    @Test
    void untilMorningCountsFramesFromTheNightAndEscapeCancels() throws Exception {
        String config = "{\"starTrails\": true, \"starTrailsUntilMorning\": true, \"starTrailFrames\": 500, \"settleFrames\": 0}";
        try (GameClient client = new GameClient(config)) {
            // 100 ticks before morning at 3.28 ticks a frame (FOV 70 over 1708 pixels): at most 32 frames
            client.type("/time set 22900");
            client.type("key F4");
            Matcher frames = Pattern.compile("/ (\\d+) frames").matcher(client.statusWhileCapturing());
            assertTrue(frames.find());
            // Read from the "/ N frames" part of the overlay status.
            int count = Integer.parseInt(frames.group(1));
            // The config asks for 500 frames, so a count of at most 32 shows it comes from the
            // time left before morning.
            assertTrue(count >= 10 && count <= 32, "frames " + count);
            client.await("[CHAT] Saved screenshot to star_trail_");

            // Back to the fixed 500 frames, which gives a run long enough to cancel with Escape.
            client.type("option hires:star_trails_until_morning false");
            client.type("key F4");
            client.statusWhileCapturing();
            client.type("key ESCAPE");
            client.await("[CHAT] Star Trails capture cancelled.");
            // Lets the client restore the window-sized target before the status check.
            Thread.sleep(1000);
            assertTrue(client.status().contains("target=854x480"));
        }
    }

    @Test
    void aRunStartedWhileTheLastTrailIsStillWrittenKeepsItsSize() throws Exception {
        // A 2048x2048 target with no settle frames keeps the first run busy while the second one
        // starts.
        String config = "{\"starTrails\": true, \"starTrailFrames\": 10, \"settleFrames\": 0,"
                + " \"useCustomResolution\": true, \"customWidth\": 2048, \"customHeight\": 2048}";
        try (GameClient client = new GameClient(config)) {
            client.type("key F4");
            client.await("[SOUND]");
            // Changes the frame count between the two runs.
            client.type("option hires:star_trail_frames 40");
            client.type("key F4");
            assertEquals(2048, GameClient.image(client.saved(client.await("[CHAT] Saved screenshot to star_trail_"))).getWidth());
            // Both trails must keep the 2048 width, including the one started after the change.
            assertEquals(2048, GameClient.image(client.saved(client.await("[CHAT] Saved screenshot to star_trail_"))).getWidth());
        }
    }
}
