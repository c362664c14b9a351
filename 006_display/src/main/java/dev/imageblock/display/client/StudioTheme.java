/*
 * Holds the shared palette and themed widget factories. Every colour is a step from
 * StudioColors.neutral. control draws the common fill, outline and focus ring that buttons and
 * sliders use, and button, field and Slider override vanilla rendering to use this look. fit
 * shortens labels to a pixel width with an ellipsis.
 */
package dev.imageblock.display.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

/** Shared neutral colours and controls. */
public final class StudioTheme {
    public static final int BACKGROUND = StudioColors.neutral(2), PANEL = StudioColors.neutral(3);
    public static final int INPUT = StudioColors.neutral(1), TEXT = StudioColors.neutral(9);
    /**
     * ACCENT is the same colour as TEXT.
     */
    public static final int MUTED = StudioColors.neutral(8), ACCENT = TEXT;
    public static final int BORDER = StudioColors.neutral(6), DISABLED = StudioColors.neutral(7);

    public enum Role { NORMAL, SELECTED, PRIMARY, DESTRUCTIVE }

    /** Buttons derive their fill and outline from active, hovered and focused state. */
    public static Button button(int x, int y, int width, int height, String text, Runnable action, Role role) {
        // The press handler ignores the button argument and runs the action. The narration
        // supplier returns the default narration unchanged.
        Button button = new Button(x, y, width, height, Component.literal(text), ignored -> action.run(),
                supplier -> supplier.get()) {
            @Override
            protected void renderWidget(GuiGraphics g, int mx, int my, float delta) {
                control(g, getX(), getY(), getWidth(), getHeight(), active, isHoveredOrFocused(),
                        isFocused(), role);
                Font font = Minecraft.getInstance().font;
                // Selected buttons wrap their label in brackets, so the state is visible without
                // relying on colour.
                String title = role == Role.SELECTED ? "[" + getMessage().getString() + "]" : getMessage().getString();
                String shown = fit(title, getWidth() - 12);
                // Active primary and selected buttons draw their text in INPUT, other active
                // buttons in TEXT, and inactive buttons in DISABLED.
                int color = active && (role == Role.PRIMARY || role == Role.SELECTED) ? INPUT
                        : active ? TEXT : DISABLED;
                // Text is centred horizontally by its measured width and vertically on an assumed
                // 8-pixel glyph height.
                g.drawString(font, Component.literal(shown), getX() + (getWidth() - font.width(shown)) / 2,
                        getY() + (getHeight() - 8) / 2, color, false);
            }
        };
        // The tooltip holds the full text, so a label shortened by fit can still be read in full.
        button.setTooltip(Tooltip.create(Component.literal(text + (role == Role.SELECTED ? " (selected)" : ""))));
        return button;
    }

    static void control(GuiGraphics g, int x, int y, int w, int h,
            boolean active, boolean hover, boolean focus, Role role) {
        // Inactive controls use BACKGROUND. Otherwise primary uses neutral 9 or 8 depending on
        // hover, selected uses BORDER, and the rest use neutral 4 or 3. The outline is lighter on
        // hover and neutral 4 when inactive.
        int fill = !active ? BACKGROUND : role == Role.PRIMARY ? StudioColors.neutral(hover ? 9 : 8)
                : role == Role.SELECTED ? BORDER : StudioColors.neutral(hover ? 4 : 3);
        g.fill(x, y, x + w, y + h, fill);
        PortGui.outline(g, x, y, w, h, active ? StudioColors.neutral(hover ? 7 : 6)
                : StudioColors.neutral(4));
        // Focus adds a second TEXT-coloured outline 2 pixels outside the control.
        if (focus) PortGui.outline(g, x - 2, y - 2, w + 4, h + 4, TEXT);
    }

    /** Borderless edit box drawn inside a themed frame. */
    public static EditBox field(int x, int y, int width, int height, String name, String value, int limit) {
        // The real edit box is inset 6 pixels on every side, and renderWidget fills back out by
        // the same 6 pixels to draw the frame.
        EditBox field = new EditBox(Minecraft.getInstance().font, x + 6, y + 6, width - 12,
                height - 12, Component.literal(name)) {
            @Override
            public void renderWidget(GuiGraphics g, int mx, int my, float partial) {
                g.fill(getX() - 6, getY() - 6, getRight() + 6, getBottom() + 6, INPUT);
                PortGui.outline(g, getX() - 6, getY() - 6, getWidth() + 12, getHeight() + 12,
                        isFocused() ? TEXT : BORDER);
                super.renderWidget(g, mx, my, partial);
            }
        };
        // The vanilla border is turned off because the override draws its own frame.
        field.setBordered(false);
        field.setTextColor(TEXT);
        field.setTextColorUneditable(DISABLED);
        // The length limit is set before the value so the initial text is held to it.
        field.setMaxLength(limit);
        field.setValue(value);
        return field;
    }

    /** Slider drawn with the themed control frame and a thin track. */
    public static abstract class Slider extends AbstractSliderButton {
        protected Slider(int x, int y, int width, int height, double value) {
            super(x, y, width, height, Component.empty(), value);
        }
        @Override
        public void renderWidget(GuiGraphics g, int mx, int my, float delta) {
            control(g, getX(), getY(), getWidth(), getHeight(), active, isHoveredOrFocused(), isFocused(), Role.NORMAL);
            // The track is 2 pixels tall, 6 pixels above the bottom edge, and inset 6 pixels on
            // each side.
            int x = getX() + 6, y = getY() + getHeight() - 6, w = getWidth() - 12;
            g.fill(x, y, x + w, y + 2, INPUT);
            // The filled part grows with value; with a 200-pixel track and value 0.25 it is 50
            // pixels wide.
            g.fill(x, y, x + (int) Math.round(w * value), y + 2,
                    active ? MUTED : DISABLED);
            // The 4-pixel thumb moves over w - 4 pixels so that at value 1 it still ends inside
            // the track.
            int thumb = x + (int) Math.round((w - 4) * value);
            g.fill(thumb, y - 1, thumb + 4, y + 3,
                    active ? TEXT : MUTED);
            Font font = Minecraft.getInstance().font;
            String shown = fit(getMessage().getString(), getWidth() - 12);
            g.drawString(font, Component.literal(shown), getX() + (getWidth() - font.width(shown)) / 2,
                    getY() + 5, active ? TEXT : DISABLED, false);
        }
    }
    /** Fills the card background. */
    public static void card(GuiGraphics g, int x, int y, int width, int height) {
        g.fill(x, y, x + width, y + height, BACKGROUND);
    }
    public static String fit(String text, int width) {
        Font font = Minecraft.getInstance().font;
        // Text that fits is returned as is. Otherwise the longest prefix that fits in the width
        // less the ellipsis is kept and "..." is appended. If the width is narrower than the
        // ellipsis, the prefix width becomes 0 and only "..." remains.
        if (font.width(text) <= width) return text;
        return font.plainSubstrByWidth(text, Math.max(0, width - font.width("..."))) + "...";
    }
    private StudioTheme() {}
}
