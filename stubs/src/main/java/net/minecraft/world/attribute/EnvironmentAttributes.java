// Stand-in for Minecraft (not the real game): the celestial angles.
package net.minecraft.world.attribute;

public final class EnvironmentAttributes {
    public static final EnvironmentAttribute<Float> SUN_ANGLE = new EnvironmentAttribute<>("sun_angle");
    public static final EnvironmentAttribute<Float> MOON_ANGLE = new EnvironmentAttribute<>("moon_angle");
    public static final EnvironmentAttribute<Float> STAR_ANGLE = new EnvironmentAttribute<>("star_angle");

    private EnvironmentAttributes() {
    }
}
