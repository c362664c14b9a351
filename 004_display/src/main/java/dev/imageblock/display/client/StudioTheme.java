/*
 * Gives the studio screens a shared look: a grey palette taken from StudioColors.neutral shades,
 * plus factories for buttons, text fields and sliders. Each of these overrides its drawing to
 * paint through control and PortGui.outline before drawing its text. Labels are shortened with fit
 * so they stay inside each control's 6-pixel padding.
 */
package dev.imageblock.display.client;

import net.minecraft.class_2561;
import net.minecraft.class_310;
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

	public static class_4185 button(int x, int y, int width, int height, String label, Runnable action, Role role) {
		var control = new class_4185(x, y, width, height, class_2561.method_43470(label), button -> action.run(), supplier -> supplier.get()) {
			@Override
			protected void method_75752(class_332 graphics, int mouseX, int mouseY, float delta) {
				control(graphics, method_46426(), method_46427(), method_25368(), method_25364(), field_22763, method_25367(), method_25370(), role);
				var font = class_310.method_1551().field_1772;
				// The brackets are added before fit, so a long label can lose its closing bracket.
				String text = role == Role.SELECTED ? "[" + method_25369().getString() + "]" : method_25369().getString();
				text = fit(text, method_25368() - 12);
				// PRIMARY and SELECTED fills use higher neutral shades, so their labels switch to
				// INPUT. The label is centred vertically, e.g. a height of 20 gives an offset of
				// (20 - 8) / 2 = 6.
				int color = !field_22763 ? DISABLED : role == Role.PRIMARY || role == Role.SELECTED ? INPUT : TEXT;
				graphics.method_51439(font, class_2561.method_43470(text), method_46426() + (method_25368() - font.method_1727(text)) / 2, method_46427() + (method_25364() - 8) / 2, color, false);
			}
		};
		// The tooltip uses the raw label, with " (selected)" appended in place of the brackets.
		control.method_47400(class_7919.method_47407(class_2561.method_43470(label + (role == Role.SELECTED ? " (selected)" : ""))));
		return control;
	}

	/**
	 * Disabled controls take BACKGROUND, and SELECTED stays at BORDER whatever the hover state.
	 * PRIMARY and the other roles lighten one shade on hover. Focus adds a TEXT outline 2 pixels
	 * outside the border.
	 */
	static void control(class_332 graphics, int x, int y, int w, int h, boolean enabled, boolean hovered, boolean focused, Role role) {
		int fill = !enabled ? BACKGROUND : role == Role.PRIMARY ? StudioColors.neutral(hovered ? 9 : 8) : role == Role.SELECTED ? BORDER : StudioColors.neutral(hovered ? 4 : 3);
		graphics.method_25294(x, y, x + w, y + h, fill);
		PortGui.outline(graphics, x, y, w, h, enabled ? StudioColors.neutral(hovered ? 7 : 6) : StudioColors.neutral(4));
		if (focused) PortGui.outline(graphics, x - 2, y - 2, w + 4, h + 4, TEXT);
	}

	public static class_342 field(int x, int y, int width, int height, String label, String text, int max) {
		// The editable area is inset 6 pixels on each side. The draw override expands back out to
		// paint the full box before the inherited drawing runs.
		var field = new class_342(class_310.method_1551().field_1772, x + 6, y + 6, width - 12, height - 12, class_2561.method_43470(label)) {
			@Override
			public void method_48579(class_332 graphics, int mouseX, int mouseY, float delta) {
				graphics.method_25294(method_46426() - 6, method_46427() - 6, method_55442() + 6, method_55443() + 6, INPUT);
				PortGui.outline(graphics, method_46426() - 6, method_46427() - 6, method_25368() + 12, method_25364() + 12, method_25370() ? TEXT : BORDER);
				super.method_48579(graphics, mouseX, mouseY, delta);
			}
		};
		field.method_1858(false);
		field.method_1868(TEXT);
		field.method_1860(DISABLED);
		field.method_1880(max);
		field.method_1852(text);
		return field;
	}

	public abstract static class Slider extends class_357 {
		protected Slider(int x, int y, int width, int height, double value) {
			super(x, y, width, height, class_2561.method_43473(), value);
		}

		@Override
		public void method_48579(class_332 graphics, int mouseX, int mouseY, float delta) {
			control(graphics, method_46426(), method_46427(), method_25368(), method_25364(), field_22763, method_25367(), method_25370(), Role.NORMAL);
			// Draws a 2-pixel track 6 pixels above the bottom edge, filled in proportion to
			// field_22753. The 4-pixel thumb sits at (width - 4) × value, so it never passes the
			// track's end. Example: a control width of 100 gives a track of 88; at value 0.5 the
			// fill is 44 and the thumb is at left + 42.
			int left = method_46426() + 6, top = method_46427() + method_25364() - 6, width = method_25368() - 12;
			graphics.method_25294(left, top, left + width, top + 2, INPUT);
			graphics.method_25294(left, top, left + (int)Math.round(width * field_22753), top + 2, field_22763 ? MUTED : DISABLED);
			int thumb = left + (int)Math.round((width - 4) * field_22753);
			graphics.method_25294(thumb, top - 1, thumb + 4, top + 3, field_22763 ? TEXT : MUTED);
			var font = class_310.method_1551().field_1772;
			String text = fit(method_25369().getString(), method_25368() - 12);
			graphics.method_51439(font, class_2561.method_43470(text), method_46426() + (method_25368() - font.method_1727(text)) / 2, method_46427() + 5, field_22763 ? TEXT : DISABLED, false);
			method_76256(graphics);
		}
	}

	public static void card(class_332 graphics, int x, int y, int width, int height) {
		graphics.method_25294(x, y, x + width, y + height, BACKGROUND);
	}

	/**
	 * Returns the text unchanged when it fits. Otherwise it trims to the width left after "..."
	 * and appends it, clamping at zero so a very narrow width gives just "...".
	 */
	public static String fit(String text, int width) {
		var font = class_310.method_1551().field_1772;
		if (font.method_1727(text) <= width) return text;
		return font.method_27523(text, Math.max(0, width - font.method_1727("..."))) + "...";
	}

	private StudioTheme() {}
}
