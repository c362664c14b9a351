/*
 * A shared look for the mod's screens: a flat neutral palette from StudioColors, plus factories
 * for buttons, text fields, sliders and background cards. Buttons and sliders paint their frame
 * through control, and text fields through PortGui.outline; buttons and sliders then draw their
 * label cut down by fit so it stays inside the widget. Role picks fill and text colors: PRIMARY
 * and SELECTED get a lighter fill with INPUT-colored text, and DESTRUCTIVE is drawn exactly like
 * NORMAL here.
 */
package dev.imageblock.display.client;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_7919;

public final class StudioTheme {
    public static final int BACKGROUND = StudioColors.neutral(2);
    public static final int PANEL = StudioColors.neutral(3);
    public static final int INPUT = StudioColors.neutral(1);
    public static final int TEXT = StudioColors.neutral(9);
    public static final int MUTED = StudioColors.neutral(8);
    public static final int ACCENT = TEXT;
    public static final int BORDER = StudioColors.neutral(6);
    public static final int DISABLED = StudioColors.neutral(7);

    public enum Role { NORMAL, SELECTED, PRIMARY, DESTRUCTIVE }

    public static class_4185 button(int x, int y, int width, int height,
            String text, Runnable action, Role role) {
        class_4185 button = new class_4185(x, y, width, height,
                class_2561.method_43470(text),
                ignored -> action.run(), supplier -> supplier.get()) {
            @Override
            protected void method_48579(class_332 g, int mx, int my, float delta) {
                control(g, method_46426(), method_46427(), method_25368(), method_25364(),
                        field_22763, method_25367(), method_25370(), role);
                class_327 font = class_310.method_1551().field_1772;
                // A selected button wraps its label in brackets, and its tooltip adds "
                // (selected)".
                String title = role == Role.SELECTED
                        ? "[" + method_25369().getString() + "]"
                        : method_25369().getString();
                String shown = fit(title, method_25368() - 12);
                // Active PRIMARY and SELECTED buttons use the dark INPUT color on their light
                // fill; inactive buttons of any role use DISABLED.
                int color = field_22763 && (role == Role.PRIMARY || role == Role.SELECTED)
                        ? INPUT : field_22763 ? TEXT : DISABLED;
                // Centers the label horizontally and, for 8-pixel-high text, vertically; e.g.
                // height 24 puts it 8 pixels down.
                g.method_51439(font, class_2561.method_43470(shown),
                        method_46426() + (method_25368() - font.method_1727(shown)) / 2,
                        method_46427() + (method_25364() - 8) / 2, color, false);
            }
        };
        // The tooltip carries the untrimmed text, so a label cut by fit stays readable there.
        button.method_47400(class_7919.method_47407(class_2561.method_43470(
                text + (role == Role.SELECTED ? " (selected)" : ""))));
        return button;
    }

    static void control(class_332 g, int x, int y, int w, int h,
            boolean active, boolean hover, boolean focus, Role role) {
        // Inactive controls use BACKGROUND whatever their role; hovering lightens PRIMARY and
        // NORMAL fills by one step.
        int fill = !active ? BACKGROUND
                : role == Role.PRIMARY ? StudioColors.neutral(hover ? 9 : 8)
                : role == Role.SELECTED ? BORDER : StudioColors.neutral(hover ? 4 : 3);
        g.method_25294(x, y, x + w, y + h, fill);
        PortGui.outline(g, x, y, w, h, active ? StudioColors.neutral(hover ? 7 : 6) : StudioColors.neutral(4));
        if (focus) {
            // The focus ring sits 2 pixels outside the frame.
            PortGui.outline(g, x - 2, y - 2, w + 4, h + 4, TEXT);
        }
    }

    public static class_342 field(int x, int y, int width, int height, String name,
            String value, int limit) {
        // The text box is inset 6 pixels on every side, and its drawing extends the frame back out
        // by 6; e.g. width 200 gives a 188-wide field inside a 200-wide frame.
        class_342 field = new class_342(
                class_310.method_1551().field_1772, x + 6, y + 6, width - 12,
                height - 12, class_2561.method_43470(name)) {
            @Override
            public void method_48579(class_332 g, int mx, int my, float partial) {
                g.method_25294(method_46426() - 6, method_46427() - 6,
                        method_55442() + 6, method_55443() + 6, INPUT);
                PortGui.outline(g, method_46426() - 6, method_46427() - 6,
                        method_25368() + 12, method_25364() + 12,
                        method_25370() ? TEXT : BORDER);
                super.method_48579(g, mx, my, partial);
            }
        };
        field.method_1858(false);
        field.method_1868(TEXT);
        field.method_1860(DISABLED);
        field.method_1880(limit);
        field.method_1852(value);
        return field;
    }

    public abstract static class Slider extends class_357 {
        protected Slider(int x, int y, int width, int height, double value) {
            // Starts with an empty message; subclasses set their label in their constructors.
            super(x, y, width, height, class_2561.method_43473(), value);
        }

        @Override
        public void method_48579(class_332 g, int mx, int my, float delta) {
            control(g, method_46426(), method_46427(), method_25368(), method_25364(),
                    field_22763, method_25367(), method_25370(), Role.NORMAL);
            int x = method_46426() + 6;
            int y = method_46427() + method_25364() - 6;
            int w = method_25368() - 12;
            // A 2-pixel track 6 pixels above the bottom, filled in proportion to field_22753.
            g.method_25294(x, y, x + w, y + 2, INPUT);
            g.method_25294(x, y, x + (int) Math.round(w * field_22753), y + 2,
                    field_22763 ? MUTED : DISABLED);
            // The 4-wide thumb moves over w - 4 so it stays inside the track; a value of 1 puts it
            // at x + w - 4.
            int thumb = x + (int) Math.round((w - 4) * field_22753);
            g.method_25294(thumb, y - 1, thumb + 4, y + 3,
                    field_22763 ? TEXT : MUTED);
            class_327 font = class_310.method_1551().field_1772;
            String shown = fit(method_25369().getString(), method_25368() - 12);
            g.method_51439(font, class_2561.method_43470(shown), method_46426()
                    + (method_25368() - font.method_1727(shown)) / 2,
                    method_46427() + 5,
                    field_22763 ? TEXT : DISABLED, false);
        }
    }

    public static void card(class_332 g, int x, int y, int width, int height) {
        // Fills the rectangle with BACKGROUND only, without a border.
        g.method_25294(x, y, x + width, y + height, BACKGROUND);
    }

    public static String fit(String text, int width) {
        class_327 font = class_310.method_1551().field_1772;
        if (font.method_1727(text) <= width) {
            return text;
        }
        // Keeps the widest prefix that leaves room for "..."; if width is narrower than the
        // ellipsis, Math.max makes the prefix empty and only "..." is returned.
        return font.method_27523(text, Math.max(0, width - font.method_1727("...")))
                + "...";
    }

    private StudioTheme() {
    }
}
