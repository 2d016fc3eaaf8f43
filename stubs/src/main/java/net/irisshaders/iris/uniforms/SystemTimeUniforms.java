// Stand-in for Iris's frame timer (not the real Iris): the time shaders read as frameTimeCounter.
package net.irisshaders.iris.uniforms;

import java.util.OptionalLong;

public final class SystemTimeUniforms {
    public static final Timer TIMER = new Timer();

    private SystemTimeUniforms() {
    }

    public static final class Timer {
        private float frameTimeCounter;
        private OptionalLong lastStartTime = OptionalLong.empty();

        public void beginFrame(long startTime) {
            if (lastStartTime.isPresent()) {
                // Never wraps here; Iris resets it past 3600 seconds.
                frameTimeCounter += (startTime - lastStartTime.getAsLong()) / 1.0E9F;
            }
            lastStartTime = OptionalLong.of(startTime);
        }

        public float getFrameTimeCounter() {
            return frameTimeCounter;
        }
    }
}
