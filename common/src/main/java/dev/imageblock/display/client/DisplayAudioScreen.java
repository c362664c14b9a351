/*
 * Edits one display's AudioSettings, volume and sound range, by replacing the immutable value on
 * every change. The result goes to the parent ImageEditor only when Done is pressed; Cancel and
 * onClose return without it. customRange remembers the last custom range, because the toggle
 * stores 0 when leaving custom mode and needs that value to switch back. Changes that alter the
 * layout call rebuildWidgets, which reruns init so the sliders and toggle label read the current
 * settings. Rows are scaled on a 212-unit grid inside the card.
 */
package dev.imageblock.display.client;

import dev.imageblock.display.AudioSettings;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

public final class DisplayAudioScreen extends Screen {
    private final ImageEditor parent;
    private AudioSettings settings;
    /**
     * Holds the last custom range in blocks; it starts from settings.distance(), and the range
     * slider is positioned from it.
     */
    private int customRange;

    private int cardWidth() {
        return Math.min(390, this.width - 24);
    }

    private int cardHeight() {
        return Math.min(256, this.height - 16);
    }

    private int cardX() {
        return (this.width - cardWidth()) / 2;
    }

    private int cardY() {
        return (this.height - cardHeight()) / 2;
    }

    private int row(final int normal) {
        // At full card height 256, row(212) = 212, so the 24-pixel buttons end at 236 and leave a
        // 20-pixel bottom margin; the 44 subtracted here reserves that space.
        return (int) Math.round(normal * (cardHeight() - 44) / 212.0);
    }

    public DisplayAudioScreen(final ImageEditor parent, final AudioSettings settings) {
        super(ImageEditor.label("Display audio"));
        this.parent = parent;
        this.settings = settings;
        this.customRange = settings.distance();
    }

    @Override
    protected void init() {
        final int x = cardX() + 20;
        final int y = cardY();
        final int w = cardWidth() - 40;
        addRenderableWidget(new AudioSlider(x, y + row(58), w, true));
        // Automatic mode switches to custom using customRange; custom mode switches to automatic
        // by passing 0 as the range.
        addRenderableWidget(StudioTheme.button(x, y + row(96), w, 24,
                settings.automaticRange() ? "Range: Automatic (" + AudioSettings.DEFAULT_RANGE + " blocks)" : "Range: Custom",
                () -> { this.settings = new AudioSettings(settings.volumePercent(), settings.automaticRange() ? customRange : 0); rebuildWidgets(); },
                StudioTheme.Role.NORMAL));
        final AudioSlider range = addRenderableWidget(new AudioSlider(x, y + row(128), w, false));
        // In automatic mode the range slider is disabled but still shows the remembered custom
        // value.
        range.active = !settings.automaticRange();
        final int bw = (w - 16) / 3;
        addRenderableWidget(StudioTheme.button(x, y + row(212), bw, 24, "Reset",
                () -> { this.settings = AudioSettings.DEFAULT; this.customRange = settings.distance(); rebuildWidgets(); },
                StudioTheme.Role.NORMAL));
        addRenderableWidget(StudioTheme.button(x + bw + 8, y + row(212), bw, 24, "Cancel", this::onClose, StudioTheme.Role.NORMAL));
        // Hands the edited settings back to the parent; persisting them is left to the editor's
        // Apply step, as the card text says.
        addRenderableWidget(StudioTheme.button(x + 2 * (bw + 8), y + row(212), w - 2 * (bw + 8), 24, "Done", () -> { parent.audioSettings(settings); this.minecraft.gui.setScreen(parent); }, StudioTheme.Role.PRIMARY));
    }

    @Override
    public void onClose() {
        this.minecraft.gui.setScreen(parent);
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
    public void extractRenderState(final GuiGraphicsExtractor g, final int mx, final int my, final float partial) {
        final int x = cardX(), y = cardY();
        StudioTheme.card(g, x, y, cardWidth(), cardHeight());
        g.text(font, this.title, x + 20, y + 20, StudioTheme.TEXT, false);
        g.text(font, ImageEditor.label("Settings for this display only."), x + 20, y + row(40), StudioTheme.MUTED, false);
        g.text(font, ImageEditor.label(StudioTheme.fit("Sound fades near its range limit.", cardWidth() - 40)), x + 20, y + row(170), StudioTheme.MUTED, false);
        g.text(font, ImageEditor.label("Done, then Apply image to save."), x + 20, y + row(188), StudioTheme.MUTED, false);
        super.extractRenderState(g, mx, my, partial);
    }

    private final class AudioSlider extends StudioTheme.Slider {
        private final boolean volume;

        AudioSlider(final int x, final int y, final int w, final boolean volume) {
            // The range is normalized as (customRange - MIN_RANGE) / (MAX_RANGE - MIN_RANGE), so
            // the minimum sits at 0 and the maximum at 1.
            super(x, y, w, 28, volume ? DisplayAudioScreen.this.settings.volumePercent() / 100.0 : (DisplayAudioScreen.this.customRange - AudioSettings.MIN_RANGE)
                    / (double) (AudioSettings.MAX_RANGE - AudioSettings.MIN_RANGE));
            this.volume = volume;
            updateMessage();
        }

        private int selected() {
            // Reverses the constructor's mapping. For range, a value of 0.5 gives MIN_RANGE plus
            // half the span, rounded to whole blocks; for volume, 0.42 gives 42%.
            return volume ? (int) Math.round(value * 100.0) : AudioSettings.MIN_RANGE
                    + (int) Math.round(value * (AudioSettings.MAX_RANGE - AudioSettings.MIN_RANGE));
        }

        @Override
        protected void updateMessage() {
            setMessage(ImageEditor.label(volume ? "Volume   " + selected() + "%" : "Sound range   " + selected() + " blocks"));
        }

        @Override
        protected void applyValue() {
            if (volume)
                DisplayAudioScreen.this.settings = new AudioSettings(selected(), DisplayAudioScreen.this.settings.rangeBlocks());
            else {
                // Recording the value in customRange lets a later switch from automatic back to
                // custom restore it.
                DisplayAudioScreen.this.customRange = selected();
                DisplayAudioScreen.this.settings = new AudioSettings(DisplayAudioScreen.this.settings.volumePercent(), DisplayAudioScreen.this.customRange);
            }
        }
    }
}
