// Stand-in for Minecraft: not the real game.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

/** Records each fill and text, in screen coordinates after the pose, as a line in {@link #drawn}; a text with its scale. */
public class GuiGraphicsExtractor {
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    public final List<String> drawn = new ArrayList<>();

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void fill(int x1, int y1, int x2, int y2, int argb) {
        drawn.add("fill " + at(x1, y1) + " to " + at(x2, y2) + " #" + Integer.toHexString(argb));
    }

    public void text(Font font, String text, int x, int y, int argb, boolean shadow) {
        // The font and shadow arguments are ignored.
        drawn.add("text " + at(x, y) + " scale " + pose.m00() + " #" + Integer.toHexString(argb) + " " + text);
    }

    private String at(int x, int y) {
        Vector2f p = pose.transformPosition(x, y, new Vector2f());
        return Math.round(p.x) + "," + Math.round(p.y);
    }
}
