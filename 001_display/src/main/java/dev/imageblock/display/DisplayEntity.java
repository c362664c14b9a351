/*
 * Stores per-block display data, writes it under fixed keys and reads it back, replacing invalid
 * values with defaults. The data covers the image hash, ImageSettings, owner and display ids,
 * audio flag and AudioSettings, this block's column and row, and the display's width and height.
 * DisplayTracking is told on method_31662 and method_10996 and told again on method_11012, before
 * the superclass call. apply and releaseBoundary rewrite the display fields, mark the entity
 * changed and update the block's EMISSIVE state, while sound changes only the audio fields.
 */
package dev.imageblock.display;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.class_11368;
import net.minecraft.class_11372;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2586;
import net.minecraft.class_2596;
import net.minecraft.class_2622;
import net.minecraft.class_2680;
import net.minecraft.class_7225;

public final class DisplayEntity extends class_2586 {
    /**
     * An empty image means no picture, and apply then keeps EMISSIVE false whatever the settings
     * say.
     */
    public String image = "";
    public ImageSettings settings = ImageSettings.DEFAULT;
    /**
     * Either id may be null; both are written as empty strings.
     */
    public UUID owner, displayId;
    public boolean audio;
    public AudioSettings audioSettings = AudioSettings.DEFAULT;
    /**
     * Zero-based position of this block inside its display, read back clamped to 0..width-1 and
     * 0..height-1.
     */
    public int column, row;
    public int width = 1, height = 1;

    public DisplayEntity(class_2338 pos, class_2680 state) {
        super(ImageBlockMod.DISPLAY_ENTITY, pos, state);
    }

    @Override
    public void method_31662(class_1937 world) {
        super.method_31662(world);
        DisplayTracking.loaded(this);
    }

    @Override
    public void method_10996() {
        super.method_10996();
        DisplayTracking.loaded(this);
    }

    @Override
    public void method_11012() {
        DisplayTracking.unloaded(this);
        super.method_11012();
    }

    @Override
    protected void method_11007(class_11372 out) {
        out.method_71469("image", image);
        // A null id is saved as an empty string. On reading, UUID.fromString throws on that string
        // and the id is restored to null.
        out.method_71469("owner", owner == null ? "" : owner.toString());
        out.method_71469("displayId", displayId == null ? "" : displayId.toString());
        out.method_71472("audio", audio);
        out.method_71465("audioVolume", audioSettings.volumePercent());
        out.method_71465("audioRange", audioSettings.rangeBlocks());
        out.method_71469("fit", settings.fit().name());
        out.method_71472("rgb", settings.rgb());
        out.method_71472("emissive", settings.emissive());
        out.method_71464("focusX", settings.focusX());
        out.method_71464("focusY", settings.focusY());
        out.method_71464("zoom", settings.zoom());
        out.method_71465("column", column);
        out.method_71465("row", row);
        out.method_71465("width", width);
        out.method_71465("height", height);
    }

    @Override
    protected void method_11014(class_11368 in) {
        // The raw id is kept so that a non-empty but invalid hash can be detected below.
        var id = in.method_71428("image", "");
        image = ImageFiles.validHash(id) ? id : "";
        try {
            owner = UUID.fromString(in.method_71428("owner", ""));
        } catch (IllegalArgumentException ignored) {
            owner = null;
        }
        try {
            displayId = UUID.fromString(in.method_71428("displayId", ""));
        } catch (IllegalArgumentException ignored) {
            displayId = null;
        }
        audio = in.method_71433("audio", false);
        try {
            // If AudioSettings rejects the stored pair, both volume and range fall back to DEFAULT
            // together.
            audioSettings = new AudioSettings(in.method_71424("audioVolume", 100),
                    in.method_71424("audioRange", 0));
        } catch (IllegalArgumentException invalid) {
            audioSettings = AudioSettings.DEFAULT;
        }
        try {
            // An unknown fit name makes valueOf throw IllegalArgumentException. That rejection, or
            // one from the constructor, resets every image setting to DEFAULT.
            settings = new ImageSettings(
                    ImageSettings.Fit.valueOf(in.method_71428("fit", "CONTAIN")),
                    in.method_71433("rgb", false),
                    in.method_71433("emissive", true),
                    in.method_71423("focusX", .5f),
                    in.method_71423("focusY", .5f),
                    in.method_71423("zoom", 1f));
        } catch (IllegalArgumentException ignored) {
            settings = ImageSettings.DEFAULT;
        }
        // Sizes are floored at 1 before clamping. For example, a stored width of 0 with column 3
        // becomes width 1, column 0.
        width = Math.max(in.method_71424("width", 1), 1);
        height = Math.max(in.method_71424("height", 1), 1);
        column = Math.clamp(in.method_71424("column", 0), 0, width - 1);
        row = Math.clamp(in.method_71424("row", 0), 0, height - 1);
        // A stored hash that failed validation collapses the entity to a lone 1×1 tile.
        if (!id.isEmpty() && image.isEmpty()) {
            height = width = 1;
            row = column = 0;
        }
    }

    @Override
    public class_2487 method_16887(class_7225.class_7874 registries) {
        return method_58692(registries);
    }

    public class_2622 getUpdatePacket() {
        return class_2622.method_38585(this);
    }

    /**
     * owner is set only when absent, so the first editor stays owner. column and row come from the
     * surface at this block's position.
     */
    public void apply(String image, ImageSettings settings, Surface surface, UUID editor) {
        this.image = image;
        this.settings = settings;
        if (owner == null)
            owner = editor;
        displayId = surface.id();
        column = surface.column(field_11867);
        row = surface.row(field_11867);
        width = surface.width();
        height = surface.height();
        method_5431();
        if (field_11863 != null) {
            var old = method_11010();
            // EMISSIVE is true only when the settings are emissive and an image is set. The state
            // is written with method_8652, then method_8413 is given both old and new states.
            var next = old.method_11657(DisplayBlock.EMISSIVE, settings.emissive() && !image.isEmpty());
            field_11863.method_8652(field_11867, next, 3);
            field_11863.method_8413(field_11867, old, next, 3);
        }
    }

    /**
     * The block state is left unchanged; method_8413 receives the same state twice.
     */
    public void sound(boolean enabled) {
        audio = enabled;
        method_5431();
        if (field_11863 != null)
            field_11863.method_8413(field_11867, method_11010(), method_11010(), 3);
    }

    public void sound(boolean enabled, AudioSettings settings) {
        // requireNonNull runs first, so a null argument throws before the audio flag changes.
        audioSettings = Objects.requireNonNull(settings);
        sound(enabled);
    }

    public void releaseBoundary() {
        // Restores the values of a freshly constructed entity, except owner, which is kept.
        image = "";
        settings = ImageSettings.DEFAULT;
        displayId = null;
        row = column = 0;
        height = width = 1;
        audio = false;
        audioSettings = AudioSettings.DEFAULT;
        method_5431();
        if (field_11863 != null) {
            var old = method_11010();
            var next = old.method_11657(DisplayBlock.EMISSIVE, false);
            field_11863.method_8652(field_11867, next, 3);
            field_11863.method_8413(field_11867, old, next, 3);
        }
    }

    @Override
    public class_2596 method_38235() {
        // Returns the same packet as getUpdatePacket.
        return getUpdatePacket();
    }
}
