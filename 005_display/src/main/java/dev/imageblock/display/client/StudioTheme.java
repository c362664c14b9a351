/*
 * Paints the client screens' widgets and panels with a fixed palette. `button` and the `Slider`
 * subclass both draw their bevelled body through `control` and then centre their label with the
 * client font. `card` and `fit` are standalone helpers for panel backgrounds and label truncation.
 * All of them draw at call time through the supplied graphics object and keep no state.
 */
package dev.imageblock.display.client;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** Shared painting for the client screens. */
public final class StudioTheme {
    /**
     * Palette colours in ARGB form, shared with other screens; `control` and the slider also use
     * literal colours for disabled and hovered states.
     */
    public static final int BACKGROUND = 0xFF282428;
    public static final int PANEL = 0xFF343034;
    public static final int TEXT = 0xFFF6F1EC;
    public static final int MUTED = 0xFFC1B8B3;
    public static final int ACCENT = 0xFFE95420;
    public static final int BORDER = 0xFF5B5156;

    /**
     * Picks the fill colour in `control`; only SELECTED adds an extra accent bar.
     */
    public enum Role { NORMAL, SELECTED, PRIMARY, DESTRUCTIVE }

    /**
     * Builds a button whose press runs `action` and whose drawing is replaced by `control` plus a
     * shadowed label; the role is captured once and cannot change later.
     */
    public static Button button(int x, int y, int width, int height, String text,
            Runnable action, Role role) {
        return new Button(x, y, width, height, Component.literal(text),
                ignored -> action.run(), Supplier::get) {
            @Override
            protected void extractContents(GuiGraphicsExtractor graphics, int mouseX,
                    int mouseY, float deltaTicks) {
                control(graphics, getX(), getY(), getWidth(), getHeight(),
                        active, isHoveredOrFocused(), isFocused(), role);
                Font font = Minecraft.getInstance().font;
                // Centres the label from the font's measured width and an assumed 8 pixel text
                // height, e.g. width 100, text 40 and height 20 place it at x + 30, y + 6.
                graphics.text(font, getMessage(),
                        getX() + (getWidth() - font.width(getMessage())) / 2,
                        getY() + (getHeight() - 8) / 2,
                        active ? TEXT : 0xFF898086,
                        true);
            }
        };
    }

    /**
     * Draws a bevel in layers: a dark 1 pixel frame, the role or disabled fill inside it, a
     * lighter top row and left column, and darker bottom and right edges. A disabled control
     * ignores the role and hover state.
     */
    static void control(GuiGraphicsExtractor graphics, int x, int y, int width, int height,
            boolean active, boolean hovered, boolean focused, Role role) {
        int fill = !active ? 0xFF302D30 : switch (role) {
            case NORMAL -> hovered ? 0xFF575057 : 0xFF443E44;
            case SELECTED -> hovered ? 0xFF714451 : 0xFF573443;
            case PRIMARY -> hovered ? 0xFFEF6B37 : ACCENT;
            case DESTRUCTIVE -> hovered ? 0xFF63383E : 0xFF423136;
        };
        graphics.fill(x, y, x + width, y + height, 0xFF171417);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, fill);
        graphics.fill(x + 1, y + 1, x + width - 1, y + 2, active ? 0xFF8A777E : 0xFF4A4247);
        graphics.fill(x + 1, y + 2, x + 2, y + height - 1, active ? 0xFF72636A : 0xFF4A4247);
        graphics.fill(x + 2, y + height - 2, x + width - 1, y + height - 1, 0xFF261E24);
        graphics.fill(x + width - 2, y + 2, x + width - 1, y + height - 2, 0xFF261E24);
        // A selected, enabled control gets a 2 pixel accent bar just above its bottom shadow.
        if (role == Role.SELECTED && active) {
            graphics.fill(x + 3, y + height - 4, x + width - 3, y + height - 2, ACCENT);
        }
        // The focus outline sits one pixel outside the given bounds, so it can overlap
        // neighbouring widgets.
        if (focused) graphics.outline(x - 1, y - 1, width + 2, height + 2, 0xFFFFB28D);
    }

    public abstract static class Slider extends AbstractSliderButton {
        protected Slider(int x, int y, int width, int height, double value) {
            super(x, y, width, height, Component.empty(), value);
        }

        @Override
        public void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX,
                int mouseY, float deltaTicks) {
            control(graphics, getX(), getY(), getWidth(), getHeight(),
                    active, isHoveredOrFocused(), isFocused(), Role.NORMAL);
            // The track is inset 4 pixels on each side and sits 5 pixels above the bottom edge, 2
            // pixels tall; the label is drawn near the top at y + 6.
            int trackX = getX() + 4;
            int trackY = getY() + getHeight() - 5;
            int trackWidth = getWidth() - 8;
            graphics.fill(trackX, trackY, trackX + trackWidth, trackY + 2, 0xFF211C22);
            int filled = (int) Math.round(trackWidth * value);
            graphics.fill(trackX, trackY, trackX + filled, trackY + 2,
                    active ? ACCENT : 0xFF786975);
            // The 4 pixel knob travels over trackWidth - 4 so it stays inside the track, e.g.
            // width 108 gives trackWidth 100, and value 0.5 fills 50 pixels and puts the knob 48
            // pixels in.
            int knobX = trackX + (int) Math.round((trackWidth - 4) * value);
            graphics.fill(knobX, trackY - 1, knobX + 4, trackY + 3,
                    active ? TEXT : MUTED);
            Font font = Minecraft.getInstance().font;
            graphics.text(font, getMessage(),
                    getX() + (getWidth() - font.width(getMessage())) / 2, getY() + 6,
                    active ? TEXT : 0xFF898086, true);
            handleCursor(graphics);
        }
    }

    /**
     * Draws a translucent shadow offset by 3 pixels first, then the panel, its border and a 2
     * pixel accent strip inside the top edge.
     */
    public static void card(GuiGraphicsExtractor graphics, int x, int y,
            int width, int height) {
        graphics.fill(x + 3, y + 3, x + width + 3, y + height + 3, 0x80000000);
        graphics.fill(x, y, x + width, y + height, BACKGROUND);
        graphics.outline(x, y, width, height, BORDER);
        graphics.fill(x + 1, y + 1, x + width - 1, y + 3, ACCENT);
    }

    /**
     * Returns the text unchanged if it fits; otherwise it keeps the widest prefix that leaves room
     * for "..." and appends it. If width is narrower than the ellipsis, the prefix budget is
     * clamped to 0, so the result is "..." alone.
     */
    public static String fit(String text, int width) {
        Font font = Minecraft.getInstance().font;
        if (font.width(text) <= width) return text;
        return font.plainSubstrByWidth(text, Math.max(0, width - font.width("..."))) + "...";
    }

    private StudioTheme() {}
}
