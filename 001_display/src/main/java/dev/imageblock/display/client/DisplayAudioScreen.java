/*
 * Lets the player edit one display's AudioSettings (a volume and either an automatic or a custom
 * sound range) on a centered card, then hands the result back to the ImageEditor it was opened
 * from. Both AudioSlider instances write straight into the screen's settings field as they move,
 * so settings always holds the current choice. customRange remembers the last custom distance
 * apart from settings. Done passes settings to parent.audioSettings before returning to parent,
 * while Cancel returns without passing anything.
 */
package dev.imageblock.display.client;

import dev.imageblock.display.AudioSettings;

import net.minecraft.class_332;
import net.minecraft.class_437;

public final class DisplayAudioScreen extends class_437 {
    private final ImageEditor parent;
    private AudioSettings settings;
    /**
     * Last custom range in blocks, kept apart from settings because switching away from custom
     * mode stores 0 as the range; switching back restores this value.
     */
    private int customRange;

    /**
     * At most 390 wide, and on narrow windows it keeps a 12-pixel margin on each side.
     */
    private int cardWidth() {
        return Math.min(390, field_22789 - 24);
    }

    private int cardHeight() {
        return Math.min(256, field_22790 - 16);
    }

    private int cardX() {
        return (field_22789 - cardWidth()) / 2;
    }

    private int cardY() {
        return (field_22790 - cardHeight()) / 2;
    }

    /**
     * Scales a y offset laid out for a full 256-high card (256 - 44 = 212) to the current card
     * height; e.g. a 200-high card gives row(212) = round(212 * 156 / 212) = 156.
     */
    private int row(int normal) {
        return (int) Math.round(normal * (cardHeight() - 44) / 212.0);
    }

    public DisplayAudioScreen(ImageEditor parent, AudioSettings settings) {
        super(ImageEditor.label("Display audio"));
        this.parent = parent;
        this.settings = settings;
        this.customRange = settings.distance();
    }

    @Override
    protected void method_25426() {
        int x = cardX() + 20, y = cardY(), w = cardWidth() - 40;
        // Widgets and labels are placed with row() so the layout stays inside a shrunken card.
        method_37063(new AudioSlider(x, y + row(58), w, true));
        method_37063(StudioTheme.button(x, y + row(96), w, 24,
                settings.automaticRange() ? "Range: Automatic (" + AudioSettings.DEFAULT_RANGE + " blocks)" : "Range: Custom", () -> {
            // The label and the range slider's state are read from settings only when the widgets
            // are built, so the toggle calls method_41843 after changing settings.
            this.settings = new AudioSettings(settings.volumePercent(), settings.automaticRange() ? customRange : 0);
            method_41843();
        }, StudioTheme.Role.NORMAL));
        AudioSlider range = method_37063(new AudioSlider(x, y + row(128), w, false));
        // The range slider is set active only for a custom range; otherwise Slider draws it in the
        // dimmed colors.
        range.field_22763 = !settings.automaticRange();
        // Three buttons share the width with two 8-pixel gaps, and Done takes the remainder so
        // rounding leaves no gap; e.g. w = 350 gives bw = 111 and Done 350 - 238 = 112.
        int bw = (w - 16) / 3;
        method_37063(StudioTheme.button(x, y + row(212), bw, 24, "Reset", () -> {
            settings = AudioSettings.DEFAULT;
            // customRange is reset too, so the range slider starts from the default distance.
            customRange = settings.distance();
            method_41843();
        }, StudioTheme.Role.NORMAL));
        method_37063(StudioTheme.button(x + bw + 8, y + row(212), bw, 24,
                "Cancel", this::method_25419, StudioTheme.Role.NORMAL));
        method_37063(StudioTheme.button(x + 2 * (bw + 8), y + row(212),
                w - 2 * (bw + 8), 24, "Done", () -> {
            parent.audioSettings(settings);
            field_22787.method_1507(parent);
        }, StudioTheme.Role.PRIMARY));
    }

    /**
     * Leaves without calling parent.audioSettings, so changes made here are dropped.
     */
    @Override
    public void method_25419() {
        field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    public void method_25420(class_332 g, int mouseX, int mouseY, float partial) {
    }

    private final class AudioSlider extends StudioTheme.Slider {
        private final boolean volume;

        AudioSlider(int x, int y, int w, boolean volume) {
            // Volume maps 0..100 percent to 0..1; range maps MIN_RANGE..MAX_RANGE to 0..1 from
            // customRange, so in automatic mode the slider still shows the last custom distance.
            super(x, y, w, 28, volume ? settings.volumePercent() / 100.0 : (customRange - AudioSettings.MIN_RANGE)
                    / (double) (AudioSettings.MAX_RANGE - AudioSettings.MIN_RANGE));
            this.volume = volume;
            method_25346();
        }

        /**
         * Inverse of the constructor's mapping, rounded to whole percent or whole blocks.
         */
        private int selected() {
            return volume ? (int) Math.round(field_22753 * 100.0) : AudioSettings.MIN_RANGE
                    + (int) Math.round(field_22753 * (AudioSettings.MAX_RANGE - AudioSettings.MIN_RANGE));
        }

        @Override
        protected void method_25346() {
            method_25355(ImageEditor.label(volume
                    ? "Volume   " + selected() + "%"
                    : "Sound range   " + selected() + " blocks"));
        }

        @Override
        protected void method_25344() {
            if (volume) {
                // The volume slider keeps the current range unchanged.
                settings = new AudioSettings(selected(), settings.rangeBlocks());
            } else {
                // Moving the range slider updates both the remembered custom range and settings.
                customRange = selected();
                settings = new AudioSettings(settings.volumePercent(), customRange);
            }
        }
    }

    @Override
    public void method_25394(class_332 g, int mx, int my, float partial) {
        int x = cardX(), y = cardY();
        // Card and text are drawn before super.method_25394 so the widgets paint over them.
        StudioTheme.card(g, x, y, cardWidth(), cardHeight());
        g.method_51439(field_22793, field_22785, x + 20, y + 20, StudioTheme.TEXT, false);
        g.method_51439(field_22793, ImageEditor.label("Settings for this display only."),
                x + 20, y + row(40), StudioTheme.MUTED, false);
        g.method_51439(field_22793, ImageEditor.label(StudioTheme.fit(
                "Sound fades near its range limit.", cardWidth() - 40)),
                x + 20, y + row(170), StudioTheme.MUTED, false);
        g.method_51439(field_22793, ImageEditor.label("Done, then Apply image to save."),
                x + 20, y + row(188), StudioTheme.MUTED, false);
        super.method_25394(g, mx, my, partial);
    }
}
