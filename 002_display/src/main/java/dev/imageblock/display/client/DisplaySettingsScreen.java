/*
 * Lets the player adjust emissive brightness with a live preview. The slider writes each new value
 * straight into DisplayPreferences, so the change shows before anything is saved. The brightness
 * in effect when the screen object was created is kept in previous: Cancel and onClose put it
 * back, while Save persists the current value and returns to the parent without restoring it. init
 * lays out the slider and three buttons on a centered card, and extractRenderState draws the card
 * and its labels underneath those widgets.
 */
package dev.imageblock.display.client;

import java.io.IOException;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

public final class DisplaySettingsScreen extends Screen {
    private final Screen parent;
    /**
     * Read once, when the screen object is created and before the slider can move, so onClose can
     * undo the live preview.
     */
    private final EmissiveBrightness previous = DisplayPreferences.brightness();
    private BrightnessSlider slider;
    /**
     * An empty string means no error; only a failed Save sets it, and extractRenderState draws it
     * while it is non-empty.
     */
    private String error = "";

    private int cardWidth() {
        // The card is capped at 360 pixels but shrinks to keep a 12-pixel margin on each side of a
        // narrow window.
        return Math.min(360, this.width - 24);
    }

    private int cardHeight() {
        return Math.min(196, this.height - 24);
    }

    private int cardX() {
        return (this.width - cardWidth()) / 2;
    }

    private int cardY() {
        return (this.height - cardHeight()) / 2;
    }

    private int row(final int normal) {
        // Maps a position on a 168-unit design grid onto the card's height minus 28. At full
        // height 196, row(144) = 144; at card height 140, row(144) = round(144 * 112 / 168) = 96.
        return (int) Math.round(normal * (cardHeight() - 28) / 168.0);
    }

    public DisplaySettingsScreen(final Screen parent) {
        super(ImageEditor.label("Image Block settings"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        final int x = cardX() + 20;
        final int y = cardY() + row(64);
        final int content = cardWidth() - 40;
        // Three buttons share the width with two 8-pixel gaps. Save takes whatever remains, so any
        // integer-division remainder widens that last button.
        final int buttonWidth = (content - 16) / 3;
        slider = addRenderableWidget(new BrightnessSlider(x, y, content));
        addRenderableWidget(StudioTheme.button(x, cardY() + row(144), buttonWidth, 24, "Reset", () -> {
            // The default only goes into the live preference here and is not saved. rebuildWidgets
            // reruns init, so a new slider is built that reads the reset value.
            DisplayPreferences.brightness(EmissiveBrightness.DEFAULT);
            rebuildWidgets();
        }, StudioTheme.Role.NORMAL));
        addRenderableWidget(StudioTheme.button(x + buttonWidth + 8, cardY() + row(144), buttonWidth, 24, "Cancel",
                this::onClose, StudioTheme.Role.NORMAL));
        addRenderableWidget(StudioTheme.button(x + 2 * (buttonWidth + 8), cardY() + row(144),
                content - 2 * (buttonWidth + 8), 24, "Save", () -> {
                    try {
                        // If this throws, the screen stays open and shows the error, and the
                        // previewed brightness stays in effect.
                        DisplayPreferences.save();
                        minecraft.gui.setScreen(parent);
                    } catch (final IOException failure) {
                        error = "Could not save settings";
                    }
                }, StudioTheme.Role.PRIMARY));
    }

    @Override
    public void onClose() {
        // Restoring the captured value discards the live preview, because Cancel and closing both
        // route through here.
        DisplayPreferences.brightness(previous);
        minecraft.gui.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void extractBackground(final GuiGraphicsExtractor g, final int mouseX, final int mouseY,
            final float partial) {
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor g, final int mouseX, final int mouseY,
            final float partial) {
        final int x = cardX(), y = cardY();
        StudioTheme.card(g, x, y, cardWidth(), cardHeight());
        g.text(font, title, x + 20, y + 20, StudioTheme.TEXT, false);
        g.text(font, ImageEditor.label("Adjust screen glow for your shader."), x + 20, y + row(42), StudioTheme.MUTED, false);
        g.text(font, ImageEditor.label("Live preview. Save to keep it."), x + 20, y + row(104), StudioTheme.MUTED, false);
        if (!error.isEmpty())
            g.text(font, ImageEditor.label(error), x + 20, y + row(122), StudioTheme.TEXT, false);
        // Widgets are drawn last so they sit on top of the card and text.
        super.extractRenderState(g, mouseX, mouseY, partial);
    }

    public BrightnessSlider brightnessSlider() {
        return slider;
    }

    public static final class BrightnessSlider extends StudioTheme.Slider {
        BrightnessSlider(final int x, final int y, final int width) {
            // The slider runs from 0 to 1, so the stored percent is divided by 100; for example,
            // 75% starts the slider at 0.75.
            super(x, y, width, 28, DisplayPreferences.brightness().percent() / 100.0);
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(ImageEditor
                    .label("Emissive brightness   " + Math.round(value * 100.0) + '%'));
        }

        @Override
        protected void applyValue() {
            // Rounds to a whole percent and applies it at once. This is what makes the preview
            // live while the slider is dragged.
            DisplayPreferences
                    .brightness(new EmissiveBrightness((int) Math.round(value * 100.0)));
        }
    }
}
