// Stand-in for Minecraft (not the real game): the client's settings.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

public class Options {
    /**
     * The list starts empty, unlike Minecraft's array, which holds every vanilla key mapping.
     */
    public final List<KeyMapping> keyMappings = new ArrayList<>();
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    private final OptionInstance<Double> gamma = new OptionInstance<>(0.5D);
    private final OptionInstance<Integer> renderDistance;

    Options(int renderDistance) {
        this.renderDistance = new OptionInstance<>(renderDistance);
    }

    public OptionInstance<Integer> fov() {
        return fov;
    }

    public OptionInstance<Double> gamma() {
        return gamma;
    }

    public OptionInstance<Integer> renderDistance() {
        return renderDistance;
    }
}
