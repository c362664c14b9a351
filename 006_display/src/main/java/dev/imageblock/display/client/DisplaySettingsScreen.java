/*
 * Edits the client-wide emissive brightness with a live preview. Each slider move writes straight
 * into DisplayPreferences, so displays pick up the new tint at once. Save writes the preferences
 * out and returns to the parent screen. Cancel and closing restore the brightness captured when
 * the screen was created. Reset applies the default immediately and rebuilds so the slider shows
 * it, but the default is not kept until Save.
 */
package dev.imageblock.display.client;

import java.io.IOException;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

/** Client preferences shared by every Image Block. */
public final class DisplaySettingsScreen extends Screen {
    private final Screen parent;
    /**
     * Captured at construction, before any slider move, so closing can undo the whole live
     * preview.
     */
    private final EmissiveBrightness previous = DisplayPreferences.brightness();
    private BrightnessSlider slider; private String error = "";

    private int cardWidth() { return Math.min(360, width - 24); }
    private int cardHeight() { return Math.min(196, height - 24); }
    private int cardX() { return (width - cardWidth()) / 2; }
    private int cardY() { return (height - cardHeight()) / 2; }
    /**
     * Scales a position laid out for 168 pixels of content to the card height minus 28. A 196-tall
     * card gives factor 1; a 112-tall card gives 84/168 = 0.5, so row(144) is 72.
     */
    private int row(int normal) { return (int) Math.round(normal * (cardHeight() - 28) / 168.0); }

    public DisplaySettingsScreen(Screen parent) {
        super(ImageEditor.label("Image Block settings"));
        this.parent = parent;
    }

    @Override protected void init() {
        int x = cardX() + 20, y = cardY() + row(64), content = cardWidth() - 40;
        int buttonWidth = (content - 16) / 3;
        slider = addRenderableWidget(new BrightnessSlider(x, y, content));
        addRenderableWidget(StudioTheme.button(x, cardY() + row(144), buttonWidth, 24, "Reset", () -> {
            // The default is only previewed here; Cancel still restores the captured value because
            // previous is not changed.
            DisplayPreferences.brightness(EmissiveBrightness.DEFAULT); rebuildWidgets();
        }, StudioTheme.Role.NORMAL));
        addRenderableWidget(StudioTheme.button(x + buttonWidth + 8, cardY() + row(144), buttonWidth,
                24, "Cancel", this::onClose, StudioTheme.Role.NORMAL));
        addRenderableWidget(StudioTheme.button(x + 2 * (buttonWidth + 8), cardY() + row(144),
                content - 2 * (buttonWidth + 8), 24, "Save", () -> {
            // Save returns through setScreen rather than onClose, so the saved brightness is not
            // reverted. If saving fails, the screen stays open with the preview still applied and
            // shows the error text.
            try { DisplayPreferences.save(); minecraft.setScreen(parent); }
            catch (IOException failure) { error = "Could not save settings"; }
        }, StudioTheme.Role.PRIMARY));
    }
    /**
     * Restores the brightness from before the screen opened, discarding any unsaved preview.
     */
    @Override public void onClose() { DisplayPreferences.brightness(previous); minecraft.setScreen(parent); }
    @Override public boolean isPauseScreen() { return false; }
    @Override public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {}
    @Override public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        int x = cardX(), y = cardY();
        StudioTheme.card(g, x, y, cardWidth(), cardHeight());
        g.drawString(font, title, x + 20, y + 20, StudioTheme.TEXT, false);
        g.drawString(font, ImageEditor.label("Adjust screen glow for your shader."), x + 20, y + row(42), StudioTheme.MUTED, false);
        g.drawString(font, ImageEditor.label("Live preview. Save to keep it."), x + 20, y + row(104), StudioTheme.MUTED, false);
        // The error line is drawn only after a failed save; nothing in this class clears it
        // afterward.
        if (!error.isEmpty()) g.drawString(font, ImageEditor.label(error), x + 20, y + row(122), StudioTheme.TEXT, false);
        super.render(g, mouseX, mouseY, partial);
    }
    /** Returns the brightness slider of this screen. */
    public BrightnessSlider brightnessSlider() { return slider; }

    public static final class BrightnessSlider extends StudioTheme.Slider {
        BrightnessSlider(int x, int y, int width) {
            // The slider starts at the current preference, shown as a fraction of 100 percent.
            super(x, y, width, 28, DisplayPreferences.brightness().percent() / 100.0);
            updateMessage();
        }
        @Override protected void updateMessage() {
            setMessage(ImageEditor.label("Emissive brightness   " + (int) Math.round(value * 100) + "%"));
        }
        @Override protected void applyValue() {
            // Every move is rounded to a whole percent and applied at once. A value of 0.734
            // stores 73.
            DisplayPreferences.brightness(new EmissiveBrightness((int) Math.round(value * 100)));
        }
    }
}
