// Stand-in for Minecraft (not the real game): a pop-up notification.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

public record SystemToast(SystemToastId id, Component title, Component message) {
    public enum SystemToastId {
        /**
         * One id here; Minecraft has many.
         */
        PERIODIC_NOTIFICATION
    }
}
