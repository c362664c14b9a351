/*
 * Edits the client-wide emissive brightness preference with a live preview: the slider writes each
 * new value straight into DisplayPreferences. previous holds the value from when the screen was
 * created, and Cancel writes it back. Save persists the current value with DisplayPreferences.save
 * and leaves; if that throws IOException it stays and shows an error. Like the audio screen, it
 * lays out a centered card with rows scaled by row().
 */
package dev.imageblock.display.client;

import java.io.IOException;

import net.minecraft.class_332;
import net.minecraft.class_437;

public final class DisplaySettingsScreen extends class_437 {
    private final class_437 parent;
    /**
     * Captured when the screen object is created, before any slider movement.
     */
    private final EmissiveBrightness previous = DisplayPreferences.brightness();
    private BrightnessSlider slider;
    /**
     * Empty means no error; rendering draws the message only when it is not empty.
     */
    private String error = "";

    private int cardWidth() {
        return Math.min(360, field_22789 - 24);
    }

    private int cardHeight() {
        return Math.min(196, field_22790 - 24);
    }

    private int cardX() {
        return (field_22789 - cardWidth()) / 2;
    }

    private int cardY() {
        return (field_22790 - cardHeight()) / 2;
    }

    private int row(int normal) {
        // Scales offsets laid out for a 196-high card (196 - 28 = 168); e.g. a 150-high card gives
        // row(144) = round(144 * 122 / 168) = 105.
        return (int) Math.round(normal * (cardHeight() - 28) / 168.0);
    }

    public DisplaySettingsScreen(class_437 parent) {
        super(ImageEditor.label("Image Block settings"));
        this.parent = parent;
    }

    public static final class BrightnessSlider extends StudioTheme.Slider {
        BrightnessSlider(int x, int y, int width) {
            // The stored percentage 0..100 becomes the slider's 0..1 value.
            super(x, y, width, 28,
                    DisplayPreferences.brightness().percent() / 100.0);
            method_25346();
        }

        @Override
        protected void method_25346() {
            method_25355(ImageEditor.label("Emissive brightness   "
                    + Math.round(field_22753 * 100.0) + "%"));
        }

        @Override
        protected void method_25344() {
            // Every movement writes the preference at once, rounded to whole percent; e.g. 0.456
            // becomes 46.
            DisplayPreferences.brightness(new EmissiveBrightness((int) Math.round(field_22753 * 100.0)));
        }
    }

    @Override
    protected void method_25426() {
        int x = cardX() + 20;
        int y = cardY() + row(64), content = cardWidth() - 40;
        int buttonWidth = (content - 16) / 3;
        slider = method_37063(new BrightnessSlider(x, y, content));
        method_37063(StudioTheme.button(x, cardY() + row(144), buttonWidth, 24,
                "Reset", () -> {
            // Reset changes the live preference but does not save it, and Cancel still restores
            // previous.
            DisplayPreferences.brightness(EmissiveBrightness.DEFAULT);
            method_41843();
        }, StudioTheme.Role.NORMAL));
        method_37063(StudioTheme.button(x + buttonWidth + 8, cardY() + row(144),
                buttonWidth, 24, "Cancel", this::method_25419, StudioTheme.Role.NORMAL));
        method_37063(StudioTheme.button(x + 2 * (buttonWidth + 8),
                cardY() + row(144), content - 2 * (buttonWidth + 8), 24,
                "Save", () -> {
            // On a failed save the screen stays open, so the player can retry or cancel.
            try {
                DisplayPreferences.save();
                field_22787.method_1507(parent);
            } catch (IOException e) {
                error = "Could not save settings";
            }
        }, StudioTheme.Role.PRIMARY));
    }

    @Override
    public void method_25419() {
        // Restoring before leaving means any exit other than Save discards the preview.
        DisplayPreferences.brightness(previous);
        field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25420(class_332 g, int mouseX, int mouseY, float partial) {
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float partial) {
        int x = cardX(), y = cardY();
        StudioTheme.card(g, x, y, cardWidth(), cardHeight());
        g.method_51439(field_22793, field_22785, x + 20, y + 20, StudioTheme.TEXT, false);
        g.method_51439(field_22793, ImageEditor.label("Adjust screen glow for your shader."),
                x + 20, y + row(42), StudioTheme.MUTED, false);
        g.method_51439(field_22793, ImageEditor.label("Live preview. Save to keep it."),
                x + 20, y + row(104), StudioTheme.MUTED, false);
        if (!error.isEmpty()) {
            g.method_51439(field_22793, ImageEditor.label(error),
                    x + 20, y + row(122), StudioTheme.TEXT, false);
        }
        super.method_25394(g, mouseX, mouseY, partial);
    }

    /**
     * Returns null until method_25426 has built the slider.
     */
    public BrightnessSlider brightnessSlider() {
        return slider;
    }
}
