/*
 * Edits the volume and sound range of one display on a centred card, working on a local
 * AudioSettings value that each control replaces with a new instance. Only the Done button passes
 * that value to the parent editor through audioSettings; Cancel and closing return to the parent
 * without it. The range button switches between automatic and custom range, and customRange keeps
 * the last custom distance so switching back restores it. Toggle and Reset call rebuildWidgets,
 * which runs init again so labels, slider positions and the range slider's enabled state follow
 * the new settings.
 */
package dev.imageblock.display.client;

import dev.imageblock.display.AudioSettings;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

/** Audio settings for one display; Done hands them back to the editor. */
public final class DisplayAudioScreen extends Screen {
    private final ImageEditor parent;
    private AudioSettings settings;
    /**
     * Last custom range in blocks, seeded from the incoming settings. It is kept while the range
     * is automatic, so the range slider and a later toggle back to custom still use it.
     */
    private int customRange;

    /**
     * The card is at most 390 by 256 pixels and shrinks on small windows, keeping a 12-pixel
     * margin at the sides and 8 at top and bottom.
     */
    private int cardWidth() { return Math.min(390, width - 24); }
    private int cardHeight() { return Math.min(256, height - 16); }
    private int cardX() { return (width - cardWidth()) / 2; }
    private int cardY() { return (height - cardHeight()) / 2; }
    /**
     * Scales a position laid out for 212 pixels of content to the real card height minus 44. A
     * 256-tall card gives factor 1, so row(96) is 96; a 150-tall card gives 106/212 = 0.5, so
     * row(96) is 48.
     */
    private int row(int normal) { return (int) Math.round(normal * (cardHeight() - 44) / 212.0); }

    public DisplayAudioScreen(ImageEditor parent, AudioSettings settings) {
        super(ImageEditor.label("Display audio"));
        this.parent = parent;
        this.settings = settings;
        customRange = settings.distance();
    }

    @Override
    protected void init() {
        int x = cardX() + 20, y = cardY(), w = cardWidth() - 40;
        addRenderableWidget(new AudioSlider(x, y + row(58), w, true));
        addRenderableWidget(StudioTheme.button(x, y + row(96), w, 24,
                settings.automaticRange() ? "Range: Automatic (" + AudioSettings.DEFAULT_RANGE + " blocks)" : "Range: Custom", () -> {
                    // Leaving automatic mode restores customRange; leaving custom mode stores a
                    // range of 0. Volume is kept, and the rebuild refreshes the button label and
                    // the range slider.
                    settings = new AudioSettings(settings.volumePercent(), settings.automaticRange() ? customRange : 0);
                    rebuildWidgets();
                }, StudioTheme.Role.NORMAL));
        AudioSlider range = addRenderableWidget(new AudioSlider(x, y + row(128), w, false));
        // The range slider stays visible but disabled in automatic mode, still showing the
        // remembered custom value.
        range.active = !settings.automaticRange();

        // The three bottom buttons share the width less two 8-pixel gaps, and Done takes the
        // remainder. For w = 350, bw = 111 and Done gets 350 - 2 * 119 = 112.
        int bw = (w - 16) / 3;
        addRenderableWidget(StudioTheme.button(x, y + row(212), bw, 24, "Reset", () -> {
            // customRange is re-seeded from the defaults too; otherwise the range slider would
            // keep showing the old custom value after the rebuild.
            settings = AudioSettings.DEFAULT; customRange = settings.distance(); rebuildWidgets();
        }, StudioTheme.Role.NORMAL));
        addRenderableWidget(StudioTheme.button(x + bw + 8, y + row(212), bw, 24, "Cancel", this::onClose,
                StudioTheme.Role.NORMAL));
        addRenderableWidget(StudioTheme.button(x + 2 * (bw + 8), y + row(212), w - 2 * (bw + 8), 24, "Done", () -> {
            // The settings go to the parent before it is shown again, so the editor holds the new
            // values when it reappears.
            parent.audioSettings(settings);
            minecraft.setScreen(parent);
        }, StudioTheme.Role.PRIMARY));
    }

    @Override
    public void onClose() { minecraft.setScreen(parent); }
    @Override
    public boolean isPauseScreen() { return false; }
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {}
    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        int x = cardX(), y = cardY();
        StudioTheme.card(g, x, y, cardWidth(), cardHeight());
        g.drawString(font, title, x + 20, y + 20, StudioTheme.TEXT, false);
        g.drawString(font, ImageEditor.label("Settings for this display only."), x + 20, y + row(40), StudioTheme.MUTED, false);
        g.drawString(font, ImageEditor.label(StudioTheme.fit("Sound fades near its range limit.", cardWidth() - 40)), x + 20, y + row(170), StudioTheme.MUTED, false);
        g.drawString(font, ImageEditor.label("Done, then Apply image to save."), x + 20, y + row(188), StudioTheme.MUTED, false);
        // Widgets are drawn after the card and labels so they sit on top of the card fill.
        super.render(g, mx, my, partial);
    }

    /**
     * One slider class serves both rows. The volume flag chooses between percent (value 0 to 1
     * maps to 0 to 100) and a linear map of value onto MIN_RANGE to MAX_RANGE.
     */
    private final class AudioSlider extends StudioTheme.Slider {
        private final boolean volume;
        AudioSlider(int x, int y, int w, boolean volume) {
            // The range slider starts from customRange rather than from the current settings, so
            // it shows the remembered custom distance even when the range is automatic.
            super(x, y, w, 28, volume ? settings.volumePercent() / 100.0
                    : (customRange - AudioSettings.MIN_RANGE)
                            / (double) (AudioSettings.MAX_RANGE - AudioSettings.MIN_RANGE));
            this.volume = volume;
            updateMessage();
        }
        private int selected() {
            // Rounds the slider position to a whole step. For volume, a value of 0.456 gives 46
            // percent.
            return volume ? (int) Math.round(value * 100)
                    : AudioSettings.MIN_RANGE
                            + (int) Math.round(value * (AudioSettings.MAX_RANGE - AudioSettings.MIN_RANGE));
        }
        @Override
        protected void updateMessage() {
            setMessage(ImageEditor.label(volume ? "Volume   " + selected() + "%" : "Sound range   " + selected() + " blocks"));
        }
        @Override
        protected void applyValue() {
            // A volume change keeps whatever range the settings currently hold, automatic or
            // custom.
            if (volume) settings = new AudioSettings(selected(), settings.rangeBlocks());
            else {
                // A range change also updates customRange, so toggling to automatic and back keeps
                // the distance just chosen.
                customRange = selected();
                settings = new AudioSettings(settings.volumePercent(), customRange);
            }
        }
    }
}
