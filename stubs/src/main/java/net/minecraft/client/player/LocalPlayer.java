// Stand-in for Minecraft (not the real game): the player; chat messages are printed.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;

import org.joml.Vector3d;

public class LocalPlayer {
    public final ClientInput input = new ClientInput();
    public final ClientPacketListener connection;
    private final Vector3d deltaMovement = new Vector3d();

    public LocalPlayer(ClientPacketListener connection) {
        this.connection = connection;
    }

    public void setDeltaMovement(double x, double y, double z) {
        deltaMovement.set(x, y, z);
    }

    public void sendSystemMessage(Component message) {
        // Printed to standard output instead of the game's chat window.
        System.out.println("[CHAT] " + message.getString());
    }
}
