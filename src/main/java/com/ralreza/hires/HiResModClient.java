/*
 * Installs the client hooks at startup: it records the current thread with RenderContextTracker,
 * loads the config and binds a capture key. It also installs a per-tick handler and a command
 * filter. Each tick first advances BatchCaptureManager, then turns key presses into a capture
 * request, then freezes the local player while HighResFramebuffer reports a capture. Key presses
 * and batch stages both request captures through the same HighResFramebuffer flags.
 */
package com.ralreza.hires;

import com.mojang.blaze3d.platform.InputConstants;
import com.ralreza.hires.async.BatchCaptureManager;
import com.ralreza.hires.config.HiResConfig;
import com.ralreza.hires.render.HighResFramebuffer;
import com.ralreza.hires.render.RenderContextTracker;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Input;

import org.lwjgl.glfw.GLFW;

/**
 * Client-side entrypoint. Owns the capture keybind and the batch capture command interception.
 */
public class HiResModClient implements ClientModInitializer {

    /**
     * Volatile, so a config reference replaced on one thread is seen by code that reads it on
     * another.
     */
    public static volatile HiResConfig config;
    private static KeyMapping captureKey;

    @Override
    public void onInitializeClient() {
        RenderContextTracker.init(Thread.currentThread());
        config = HiResConfig.load();

        KeyMapping.Category hiresCategory = KeyMapping.Category.register(Identifier.parse("hires:general"));
        captureKey = KeyMappingHelper.registerKeyMapping(
                new KeyMapping("key.hires.capture", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_F4, hiresCategory)
        );

        ClientTickEvents.END_CLIENT_TICK.register((Minecraft client) -> {
            BatchCaptureManager.onClientTick(client);

            // The loop drains every queued click in one tick, so presses made while a capture
            // runs, or while no world is loaded, are discarded rather than replayed later.
            while (captureKey.consumeClick()) {
                if (client.level != null && !HighResFramebuffer.isCapturing && !HighResFramebuffer.captureRequested) {
                    HighResFramebuffer.captureRequested = true;
                }
            }

            // While a capture is in flight, clear the player's input and motion so it does not move.
            LocalPlayer player = client.player;
            if (HighResFramebuffer.isCapturing && player != null && player.input != null) {
                player.input.keyPresses = Input.EMPTY;
                player.setDeltaMovement(0, 0, 0);
            }
        });

        // Returning false keeps the command from being sent on, and any other command returns true
        // and passes through unchanged.
        ClientSendMessageEvents.ALLOW_COMMAND.register((String command) -> {
            if (command.equals("hires batch") || command.equals("hires capturetimes")) {
                BatchCaptureManager.startBatchCapture();
                return false; // cancel the command; it is handled here
            }
            return true;
        });
    }
}
