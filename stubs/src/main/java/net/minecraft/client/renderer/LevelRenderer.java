// Stand-in for Minecraft (not the real game): draws a plain world (sky, a star, ground, one block) with scissored clears.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.world.attribute.EnvironmentAttributeProbe;
import net.minecraft.world.attribute.EnvironmentAttributes;

public class LevelRenderer {
    private final Minecraft minecraft;
    private final EnvironmentAttributeProbe probe = new EnvironmentAttributeProbe();

    public LevelRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Draws into the target and leaves it bound for drawing. */
    public void render(RenderTarget target, DeltaTracker deltaTracker) {
        // Only fills flat rectangles at fixed depths, where the game renders terrain, sky and
        // entities.
        int w = target.width;
        int h = target.height;
        target.bindWrite();
        long dayTime = minecraft.level.getLevelData().getDayTime();
        // 1 at noon, 0 at midnight
        float daylight = (float) (0.5D + 0.5D * Math.cos((dayTime / 24000.0D - 0.25D) * 2.0D * Math.PI));
        float brightness = (float) (0.5D + minecraft.options.gamma().get());
        target.fill(0, 0, w, h, shade(0x101030, 0x78AAFF, daylight, brightness), 1.0F);

        float starAngle = (float) Math.toRadians(probe.getValue(EnvironmentAttributes.STAR_ANGLE, deltaTracker.getGameTimeDeltaPartialTick(false)));
        int size = Math.max(2, h / 120);
        int starX = (int) (w / 2.0F - Math.sin(starAngle) * h * 0.55F);
        int starY = (int) (h * 0.65F + Math.cos(starAngle) * h * 0.55F);
        target.fill(starX, starY, starX + size, starY + size, 0xFFFFFFFF, 1.0F);

        float light = Math.max(0.2F, daylight);
        target.fill(0, h * 2 / 3, w, h, shade(0, 0x3C8C28, light, brightness), 0.999F);
        target.fill(w * 2 / 5, h / 2, w * 3 / 5, h * 2 / 3 + h / 12, shade(0, 0x96643C, light, brightness), 0.998F);
    }

    private static int shade(int dark, int bright, float t, float brightness) {
        int color = 0xFF000000;
        for (int shift = 0; shift <= 16; shift += 8) {
            float c = ((dark >> shift & 0xFF) * (1.0F - t) + (bright >> shift & 0xFF) * t) * brightness;
            color |= Math.clamp((int) c, 0, 255) << shift;
        }
        return color;
    }
}
