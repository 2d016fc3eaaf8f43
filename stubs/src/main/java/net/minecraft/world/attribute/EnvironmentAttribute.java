// Stand-in for Minecraft (not the real game): a sky or world value that depends on time.
package net.minecraft.world.attribute;

public record EnvironmentAttribute<Value>(String name) {
}
