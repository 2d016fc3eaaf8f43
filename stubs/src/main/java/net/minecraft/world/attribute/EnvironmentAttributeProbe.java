// Stand-in for Minecraft (not the real game): celestial angles in degrees from the level's day time.
package net.minecraft.world.attribute;

import net.minecraft.client.Minecraft;

public class EnvironmentAttributeProbe {
    @SuppressWarnings("unchecked")
    public <Value> Value getValue(EnvironmentAttribute<Value> attribute, float partialTick) {
        double time = Minecraft.getInstance().level.getLevelData().getDayTime() + partialTick;
        // The sky turns once a day, fastest around midnight: a quarter day is a quarter turn only on average.
        double progress = time / 24000.0D - 0.25D;
        double fraction = progress - Math.floor(progress);
        double turn = (fraction * 2.0D + 0.5D - Math.cos(fraction * Math.PI) / 2.0D) / 3.0D;
        float angle = (float) (turn * 360.0D);
        if (attribute == EnvironmentAttributes.MOON_ANGLE) angle = (angle + 180.0F) % 360.0F;
        return (Value) Float.valueOf(angle);
    }
}
