/*
 * Holds the image, layout and audio state of one display tile, writes it under fixed string keys
 * and rebuilds it from them with fallbacks. The read method uses TagReader and checks each group
 * of values separately, so one broken entry does not discard the rest. The three lifecycle
 * overrides keep DisplayTracking informed. The apply, sound and releaseBoundary methods change
 * state and, when field_11863 is set, push the emissive flag into the block state.
 */
package dev.imageblock.display;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2586;
import net.minecraft.class_2596;
import net.minecraft.class_2622;
import net.minecraft.class_2680;
import net.minecraft.class_7225;

public final class DisplayEntity extends class_2586 {
    public String image = "";
    public ImageSettings settings = ImageSettings.DEFAULT;
    public UUID owner;
    public UUID displayId;
    public boolean audio;
    public AudioSettings audioSettings = AudioSettings.DEFAULT;
    /**
     * Position of this tile inside a width by height grid; reading keeps column in 0..width-1 and
     * row in 0..height-1.
     */
    public int column, row;
    public int width = 1, height = 1;

    public DisplayEntity(class_2338 pos, class_2680 state) {
        super(ImageBlockMod.DISPLAY_ENTITY, pos, state);
    }

    @Override
    public void method_31662(class_1937 level) {
        super.method_31662(level);
        DisplayTracking.loaded(this);
    }

    @Override
    public void method_10996() {
        super.method_10996();
        DisplayTracking.loaded(this);
    }

    @Override
    public void method_11012() {
        // Unregisters before the superclass call, the reverse of the two loading overrides, which
        // register after it.
        DisplayTracking.unloaded(this);
        super.method_11012();
    }

    protected void method_11007(class_2487 out, class_7225.class_7874 lookup) {
        out.method_10582("image", image);
        // A null UUID is written as an empty string, which UUID.fromString rejects on read, so it
        // comes back as null.
        out.method_10582("owner", owner == null ? "" : owner.toString());
        out.method_10582("displayId", displayId == null ? "" : displayId.toString());
        out.method_10556("audio", audio);
        out.method_10569("audioVolume", audioSettings.volumePercent());
        out.method_10569("audioRange", audioSettings.rangeBlocks());
        out.method_10582("fit", settings.fit().name());
        out.method_10556("rgb", settings.rgb());
        out.method_10556("emissive", settings.emissive());
        out.method_10548("focusX", settings.focusX());
        out.method_10548("focusY", settings.focusY());
        out.method_10548("zoom", settings.zoom());
        out.method_10569("column", column);
        out.method_10569("row", row);
        out.method_10569("width", width);
        out.method_10569("height", height);
    }

    protected void method_11014(class_2487 tag, class_7225.class_7874 lookup) {
        var in = new TagReader(tag);
        var id = in.getStringOr("image", "");
        // The raw id stays in id so the check at the end can tell a missing image from a rejected
        // one.
        image = ImageFiles.validHash(id) ? id : "";
        try {
            owner = UUID.fromString(in.getStringOr("owner", ""));
        } catch (IllegalArgumentException e) {
            owner = null;
        }
        try {
            displayId = UUID.fromString(in.getStringOr("displayId", ""));
        } catch (IllegalArgumentException e) {
            displayId = null;
        }
        audio = in.getBooleanOr("audio", false);
        try {
            // If AudioSettings rejects the volume or range with IllegalArgumentException, both
            // values fall back to the default together.
            audioSettings = new AudioSettings(in.getIntOr("audioVolume", 100), in.getIntOr("audioRange", 0));
        } catch (IllegalArgumentException invalid) {
            audioSettings = AudioSettings.DEFAULT;
        }
        try {
            // An unknown fit name makes valueOf throw IllegalArgumentException, which replaces
            // every image setting with the default, not just fit.
            settings = new ImageSettings(
                ImageSettings.Fit.valueOf(in.getStringOr("fit", "CONTAIN")),
                in.getBooleanOr("rgb", false),
                in.getBooleanOr("emissive", true),
                in.getFloatOr("focusX", 0.5f),
                in.getFloatOr("focusY", 0.5f),
                in.getFloatOr("zoom", 1f));
        } catch (IllegalArgumentException e) {
            settings = ImageSettings.DEFAULT;
        }
        // Width and height are at least 1 so the clamps below always have a non-empty range; a
        // stored -4 becomes 1.
        width = Math.max(in.getIntOr("width", 1), 1);
        height = Math.max(in.getIntOr("height", 1), 1);
        // Clamping after the size is known keeps the tile inside its grid; for example, width 3
        // with a stored column of 5 gives column 2.
        column = Math.clamp(in.getIntOr("column", 0), 0, width - 1);
        row = Math.clamp(in.getIntOr("row", 0), 0, height - 1);
        // A stored but invalid image id leaves this block as a single, unlinked tile
        if (!id.isEmpty() && image.isEmpty()) {
            height = 1;
            width = 1;
            row = 0;
            column = 0;
        }
    }

    public class_2487 method_16887(class_7225.class_7874 lookup) {
        return method_58692(lookup);
    }

    public class_2622 getUpdatePacket() {
        return class_2622.method_38585(this);
    }

    public class_2596 method_38235() {
        return getUpdatePacket();
    }

    public void apply(String image, ImageSettings settings, Surface surface, UUID editor) {
        this.image = image;
        this.settings = settings;
        // Only the first editor becomes owner; later edits keep it.
        if (owner == null) owner = editor;
        displayId = surface.id();
        column = surface.column(field_11867);
        row = surface.row(field_11867);
        width = surface.width();
        height = surface.height();
        this.method_5431();
        if (field_11863 != null) {
            class_2680 old = this.method_11010();
            // The block glows only when emissive is on and an image is set, so a cleared image
            // never glows.
            class_2680 next = old.method_11657(DisplayBlock.EMISSIVE, settings.emissive() && !image.isEmpty());
            field_11863.method_8652(field_11867, next, 3);
            field_11863.method_8413(field_11867, old, next, 3);
        }
    }

    public void sound(boolean enabled) {
        audio = enabled;
        this.method_5431();
        if (field_11863 != null)
            field_11863.method_8413(field_11867, this.method_11010(), this.method_11010(), 3);
    }

    public void sound(boolean enabled, AudioSettings settings) {
        // A null settings throws here before audio or audioSettings change.
        this.audioSettings = Objects.requireNonNull(settings);
        sound(enabled);
    }

    /**
     * Resets every field except owner to the value a new tile starts with, detaching it from its
     * surface.
     */
    public void releaseBoundary() {
        image = "";
        settings = ImageSettings.DEFAULT;
        displayId = null;
        row = 0;
        column = 0;
        height = 1;
        width = 1;
        audio = false;
        audioSettings = AudioSettings.DEFAULT;
        this.method_5431();
        if (field_11863 != null) {
            class_2680 old = this.method_11010();
            class_2680 next = old.method_11657(DisplayBlock.EMISSIVE, false);
            field_11863.method_8652(field_11867, next, 3);
            field_11863.method_8413(field_11867, old, next, 3);
        }
    }
}
