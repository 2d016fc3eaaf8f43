// Stand-in for Minecraft (not the real game): key types and GLFW key names.
package com.mojang.blaze3d.platform;

import java.lang.reflect.Field;

import org.lwjgl.glfw.GLFW;

public final class InputConstants {
    private InputConstants() {
    }

    public enum Type {
        KEYSYM
    }

    /** GLFW key code of a name such as F4 or ESCAPE. */
    public static int getKey(String name) throws ReflectiveOperationException {
        return GLFW.class.getField("GLFW_KEY_" + name).getInt(null);
    }

    public static String getKeyName(int key) throws IllegalAccessException {
        for (Field field : GLFW.class.getFields()) {
            if (field.getName().startsWith("GLFW_KEY_") && field.getType() == int.class && field.getInt(null) == key) {
                return field.getName().substring("GLFW_KEY_".length());
            }
        }
        return String.valueOf(key);
    }
}
