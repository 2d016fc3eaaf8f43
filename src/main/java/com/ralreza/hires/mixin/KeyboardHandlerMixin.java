/*
 * Lets Escape cancel a running capture. On a press, but not a repeat or release, it flags the
 * capture cancelled and asks the render thread to resize back. It then tells the player which kind
 * of capture stopped and swallows the key event.
 */
package com.ralreza.hires.mixin;

import com.ralreza.hires.HiResModClient;
import com.ralreza.hires.render.HighResFramebuffer;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(KeyboardHandler.class)
public class KeyboardHandlerMixin {
    @Inject(method = "keyPress", at = @At("HEAD"), cancellable = true)
    private void onKeyPress(long window, int action, KeyEvent event, CallbackInfo ci) {
        // The resize itself is left to the render thread through needsResizeBack, which
        // GameRendererMixin's extract hook checks each frame.
        if (HighResFramebuffer.isCapturing && event.key() == GLFW.GLFW_KEY_ESCAPE && action == GLFW.GLFW_PRESS) {
            HighResFramebuffer.isCancelled = true;
            HighResFramebuffer.needsResizeBack = true; // Schedule resize back for the render thread

            Minecraft client = Minecraft.getInstance();
            LocalPlayer player = client.player;
            if (player != null) {
                // The message follows the current starTrails setting, so it names the capture type
                // that was running.
                if (HiResModClient.config.starTrails) {
                    player.sendSystemMessage(Component.literal("Star Trails capture cancelled."));
                } else {
                    player.sendSystemMessage(Component.literal("High-Res capture cancelled."));
                }
            }
            ci.cancel(); // Prevent Escape from opening the pause menu for this specific frame
        }
    }
}
