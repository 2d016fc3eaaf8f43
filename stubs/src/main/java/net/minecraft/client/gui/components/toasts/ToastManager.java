// Stand-in for Minecraft (not the real game): shows a toast by printing it.
package net.minecraft.client.gui.components.toasts;

public class ToastManager {
    public void addToast(SystemToast toast) {
        // Prints at once; Minecraft queues and animates.
        System.out.println("[TOAST] " + toast.title().getString() + ": " + toast.message().getString());
    }
}
