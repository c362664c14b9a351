// Stand-in for Minecraft's GuiGraphicsExtractor: records the fills, outlines, texts and blits a GUI draws.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

public final class GuiGraphicsExtractor {
    private final int width;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final List<String> texts = new ArrayList<>();
    private final List<String> shapes = new ArrayList<>();

    public GuiGraphicsExtractor(int width) { this.width = width; }

    public int guiWidth() { return width; }
    public Matrix3x2fStack pose() { return pose; }

    public List<String> texts() { return texts; }
    public List<String> shapes() { return shapes; }

    private String at(float x, float y) {
        var point = pose.transformPosition(new Vector2f(x, y));
        return Math.round(point.x) + "," + Math.round(point.y);
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
        shapes.add(String.format(Locale.ROOT, "fill %s..%s #%08X", at(x0, y0), at(x1, y1), color));
    }

    public void outline(int x, int y, int width, int height, int color) {
        shapes.add(String.format(Locale.ROOT, "outline %s..%s #%08X", at(x, y), at(x + width, y + height), color));
    }

    /**
     * Shadow is ignored here, unlike Minecraft, which draws a drop shadow under the text when
     * shadow is true.
     */
    public void text(Font font, Component text, int x, int y, int color, boolean shadow) { text(text.getString(), x, y, color); }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) { text(text.text(), x, y, color); }

    private void text(String text, int x, int y, int color) {
        if (!text.isEmpty()) texts.add(String.format(Locale.ROOT, "text %s #%08X \"%s\"", at(x, y), color, text));
    }

    public void blit(Identifier texture, int x0, int y0, int x1, int y1, float u0, float u1, float v0, float v1) {
        shapes.add(String.format(Locale.ROOT, "blit %s %s..%s uv %.3f,%.3f..%.3f,%.3f", texture, at(x0, y0), at(x1, y1), u0, v0, u1, v1));
    }
}
