// Stand-in for Minecraft (not the real game): records the GUI's fills and texts for one frame.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class GuiGraphicsExtractor {
    /** A filled rectangle in GUI pixels, already moved by the pose. */
    public record Fill(int x0, int y0, int x1, int y1, int color) {
    }

    public final List<Fill> fills = new ArrayList<>();
    public final List<String> texts = new ArrayList<>();
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private int stratum;
    private int blurredStratum = -1;

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void nextStratum() {
        stratum++;
    }

    public void blurBeforeThisStratum() {
        if (blurredStratum >= 0) throw new IllegalStateException("Can only blur once per frame");
        blurredStratum = stratum;
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
        Vector2f a = pose.transformPosition(x0, y0, new Vector2f());
        Vector2f b = pose.transformPosition(x1, y1, new Vector2f());
        fills.add(new Fill((int) Math.min(a.x, b.x), (int) Math.min(a.y, b.y), (int) Math.max(a.x, b.x), (int) Math.max(a.y, b.y), color));
    }

    public void outline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
        // Only the string is kept, and font, position and color are dropped, so no text reaches
        // the screen, unlike Minecraft, which draws it.
        texts.add(text);
    }
}
