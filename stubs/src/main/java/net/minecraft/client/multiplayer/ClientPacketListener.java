// Stand-in for Minecraft (not the real game): the connection; commands go to a stand-in server that knows "time set".
package net.minecraft.client.multiplayer;

import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class ClientPacketListener {
    public void sendCommand(String command) {
        if (!ClientSendMessageEvents.ALLOW_COMMAND.invoker().allowSendCommandMessage(command)) return;
        Minecraft client = Minecraft.getInstance();
        String[] args = command.split(" ");
        // Runs only "time set" here; Minecraft sends commands to the server.
        if (args.length == 3 && args[0].equals("time") && args[1].equals("set") && args[2].matches("\\d+")) {
            client.level.setTimeFromServer(Long.parseLong(args[2]));
            client.player.sendSystemMessage(Component.literal("Set the time to " + args[2]));
        } else {
            client.player.sendSystemMessage(Component.literal("Unknown command"));
        }
    }
}
