// Stand-in for Minecraft (not the real game): the HUD: a hotbar, toasts, and the GUI drawn over the world.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.ToastManager;

public class Gui {
    public final Hud hud = new Hud();
    private final ToastManager toastManager = new ToastManager();
    private final Minecraft minecraft;
    private GuiGraphicsExtractor extracted = new GuiGraphicsExtractor();

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public ToastManager toastManager() {
        return toastManager;
    }

    public GuiGraphicsExtractor extracted() {
        return extracted;
    }

    public void extractRenderState(DeltaTracker deltaTracker, boolean renderHud, boolean renderUi) {
        GuiGraphicsExtractor extractor = new GuiGraphicsExtractor();
        if (renderHud) {
            int center = minecraft.getWindow().getGuiScaledWidth() / 2;
            int bottom = minecraft.getWindow().getGuiScaledHeight();
            // renderUi is ignored, and the HUD is one grey 182 by 22 rectangle where the hotbar
            // sits. Minecraft instead draws the textured hotbar, hearts, chat and the rest.
            extractor.fill(center - 91, bottom - 22, center + 91, bottom, 0xFF808080);
        }
        extracted = extractor;
    }

    /** Draws the extracted fills over the world, scaled by the GUI scale. */
    public void render(RenderTarget target) {
        int scale = minecraft.getWindow().getGuiScale();
        target.bindWrite();
        for (GuiGraphicsExtractor.Fill fill : extracted.fills) {
            target.fill(fill.x0() * scale, fill.y0() * scale, fill.x1() * scale, fill.y1() * scale, fill.color(), -1.0F);
        }
    }

    public static final class Hud {
        private boolean hidden;

        public boolean isHidden() {
            return hidden;
        }

        public void toggle() {
            hidden = !hidden;
        }
    }
}
