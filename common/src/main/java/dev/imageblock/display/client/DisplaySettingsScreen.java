/*
 * A settings screen for emissive brightness with live preview: moving the slider writes the value
 * into DisplayPreferences at once. Cancel or closing restores the value captured when the screen
 * was built, and Save persists the preferences and returns to the parent. The layout is a centred
 * card of at most 360 by 196, with rows scaled from a 168-unit design height.
 */
package dev.imageblock.display.client;

import java.io.IOException;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

public final class DisplaySettingsScreen extends Screen {
	private final Screen parent;
	/**
	 * Captured at construction, before the slider changes anything, so cancelling can undo the
	 * live preview.
	 */
	private final EmissiveBrightness previous = DisplayPreferences.brightness();
	private BrightnessSlider slider;
	private String error = "";

	private int cardWidth() {
		return Math.min(360, width - 24);
	}

	private int cardHeight() {
		return Math.min(196, height - 24);
	}

	private int cardX() {
		return (width - cardWidth()) / 2;
	}

	private int cardY() {
		return (height - cardHeight()) / 2;
	}

	private int row(int normal) {
		// Positions are given for a 168-unit content height and scaled to the card: a 100-high
		// card leaves 72, so row(64) is round(27.43) = 27.
		return (int) Math.round(normal * (cardHeight() - 28) / 168d);
	}

	public DisplaySettingsScreen(Screen parent) {
		super(ImageEditor.label("Image Block settings"));
		this.parent = parent;
	}

	@Override
	protected void init() {
		int x = cardX() + 20;
		int y = cardY() + row(64);
		int content = cardWidth() - 40;
		// Three buttons share the width with 8-pixel gaps, and Save takes the remainder so any
		// rounding leftovers go to it.
		int buttonWidth = (content - 16) / 3;
		slider = addRenderableWidget(new BrightnessSlider(x, y, content));
		addRenderableWidget(StudioTheme.button(x, cardY() + row(144), buttonWidth, 24, "Reset", () -> {
			DisplayPreferences.brightness(EmissiveBrightness.DEFAULT);
			// Rebuilding recreates the slider, which reads the reset value in its constructor.
			rebuildWidgets();
		}, StudioTheme.Role.NORMAL));
		addRenderableWidget(StudioTheme.button(x + buttonWidth + 8, cardY() + row(144), buttonWidth, 24, "Cancel", this::onClose, StudioTheme.Role.NORMAL));
		addRenderableWidget(StudioTheme.button(x + 2 * (buttonWidth + 8), cardY() + row(144), content - 2 * (buttonWidth + 8), 24, "Save", () -> {
			try {
				DisplayPreferences.save();
				// Leaving directly rather than through onClose keeps the saved value instead of
				// restoring the previous one.
				minecraft.gui.setScreen(parent);
			} catch (IOException failure) {
				// The screen stays open, and the message is drawn above the buttons.
				error = "Could not save settings";
			}
		}, StudioTheme.Role.PRIMARY));
	}

	@Override
	public void onClose() {
		DisplayPreferences.brightness(previous);
		minecraft.gui.setScreen(parent);
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
		extractTransparentBackground(g);
		int x = cardX(), y = cardY();
		StudioTheme.card(g, x, y, cardWidth(), cardHeight());
		g.text(font, title, x + 20, y + 20, 0xFFF6F1EC, true);
		g.text(font, ImageEditor.label("Adjust screen glow for your shader."), x + 20, y + row(42), 0xFFC1B8B3, false);
		g.text(font, ImageEditor.label("Live preview. Save to keep it."), x + 20, y + row(104), 0xFFC1B8B3, false);
		if (!error.isEmpty()) g.text(font, ImageEditor.label(error), x + 20, y + row(122), 0xFFFF9999, false);
		super.extractRenderState(g, mouseX, mouseY, partial);
	}

	public BrightnessSlider brightnessSlider() {
		return slider;
	}

	public static final class BrightnessSlider extends StudioTheme.Slider {
		BrightnessSlider(int x, int y, int width) {
			super(x, y, width, 28, DisplayPreferences.brightness().percent() / 100d);
			updateMessage();
		}

		@Override
		protected void updateMessage() {
			setMessage(ImageEditor.label("Emissive brightness   " + Math.round(value * 100) + "%"));
		}

		@Override
		protected void applyValue() {
			DisplayPreferences.brightness(new EmissiveBrightness((int) Math.round(value * 100)));
		}
	}
}
