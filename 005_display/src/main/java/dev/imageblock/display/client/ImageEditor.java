/*
 * Runs the in-game editor screen for a multi-block image display. It imports an image or video
 * from files, the clipboard, dropped files or a URL on a background executor, previews it with the
 * current fit, zoom and focus, and sends the chosen settings to the server. Imports go through
 * load, which hands results back on the client thread. apply either sends settings alone or begins
 * a chunked upload. receive handles READY and RESULT packets, and transferTick pushes chunks,
 * times out stalls and requests uncached media. The loading and saving flags gate the controls and
 * the ways to close the screen.
 */
package dev.imageblock.display.client;

import dev.imageblock.display.AudioSettings;
import dev.imageblock.display.ChunkTransfer;
import dev.imageblock.display.ImageFiles;
import dev.imageblock.display.ImageSettings;
import dev.imageblock.display.Wire;
import dev.imageblock.display.platform.ClientLoaderBridge;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.RejectedExecutionException;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

public final class ImageEditor extends Screen {
    private static final int PANEL = 0xFF343034;
    private static final int MUTED = 0xFFC1B8B3;
    private static final int TEXT = 0xFFF6F1EC;
    private static final int ACCENT = 0xFFE95420;
    private final BlockPos pos;
    private final int blocksWide;
    private final int blocksHigh;
    /**
     * Never mutated in place: every toggle builds a new ImageSettings that copies the other five
     * values, so a new field must be carried through each constructor call here.
     */
    private ImageSettings settings;
    /**
     * Content hash of the media being shown, and the key into ClientImages; an empty string means
     * nothing is displayed and keeps Apply disabled.
     */
    private String hash;
    private String status = "Choose a source, then apply to the display";
    /**
     * Non-null only after a local import that has not yet been applied successfully; it decides
     * whether apply uploads bytes or only sends settings.
     */
    private ImageFiles.Image imported;
    private boolean loading;
    private boolean saving;
    /**
     * Set once the server answers BEGIN with READY for this transfer; transferTick sends chunks
     * only while it is true.
     */
    private boolean ready;
    private boolean dragging;
    /**
     * First Clear click arms it and the second sends CLEAR; receive also uses it to tell a clear
     * result from an apply result, and apply disarms it.
     */
    private boolean clearArmed;
    private boolean error;
    private boolean audioEnabled;
    private AudioSettings audioSettings;
    private boolean videoControls;
    /**
     * Fresh random id per upload; READY packets are accepted only when their transfer id equals
     * this one.
     */
    private UUID transfer = Wire.NONE;
    /**
     * Number of chunks already sent, which is also the index of the next chunk; bytes sent are
     * sent times ChunkTransfer.CHUNK.
     */
    private int sent;
    /**
     * Time of the last progress event; transferTick gives up once more than 65000 ms pass without
     * it being reset.
     */
    private long started;
    /**
     * scale and the two offsets map screen coordinates to panel coordinates; init recomputes them
     * on every layout.
     */
    private float scale = 1f;
    private float offsetX;
    private float offsetY;
    private int panelWidth = 720;
    private static final int PANEL_HEIGHT = 354;
    private EditBox url;
    private Button apply;
    private Button close;
    private Button clear;
    private final List<Button> controls = new ArrayList<>();
    /**
     * Preview rectangle in panel coordinates, recomputed every frame by extractRenderState and
     * read by the mouse handlers for hit testing and drag scaling.
     */
    private int px;
    private int py;
    private int pw;
    private int ph;
    /**
     * A Wire index of 1 means sound was enabled for the display when the editor opened.
     */
    public ImageEditor(final Wire open) {
        super(label("Image Studio"));
        pos = open.pos();
        blocksWide = open.width();
        blocksHigh = open.height();
        settings = open.settings();
        hash = open.text();
        audioEnabled = open.index() == 1;
        audioSettings = open.audioSettings();
    }
    public BlockPos position() { return pos; }
    public static Component label(final String text) {
        return Component.literal(text);
    }
    @Override protected void init() {
        // init runs again on each resize and rebuildWidgets, which recreate every widget, so the
        // typed URL is carried over from the old EditBox.
        final String oldUrl = url == null ? "" : url.getValue();
        controls.clear();
        // Example: width 900 and height 300 give panelWidth clamp(876, 560, 780) = 780 and scale
        // min(1, 884/780, 284/354) ≈ 0.80, so the panel shrinks to fit but never grows above 1.
        panelWidth = Math.clamp(width - 24, 560, 780);
        scale = Math.min(1f, Math.min((width - 16f) / panelWidth, (height - 16f) / PANEL_HEIGHT));
        offsetX = (width - panelWidth * scale) / 2f;
        offsetY = (height - PANEL_HEIGHT * scale) / 2f;
        button(208, 6, 100, "Settings", () -> minecraft.gui.setScreen(
                new DisplaySettingsScreen(this)), false);
        button(20, 76, 72, "Files", () -> load(ImageImport::choose,
                "Opening file explorer..."), false);
        button(98, 76, 82, "Clipboard", () -> load(ImageImport::clipboard,
                "Reading clipboard..."), false);
        url = addRenderableWidget(new EditBox(font, 26, 119, 98, 12, label("Image URL")));
        url.setBordered(false);
        url.setMaxLength(2048);
        url.setValue(oldUrl);
        url.setHint(label("https://image..."));
        url.setTextShadow(false);
        url.setTextColor(TEXT);
        button(136, 112, 44, "Load", () -> load(() -> ImageImport.url(url.getValue()),
                "Downloading image..."), false);
        // Only the first three Fit values get buttons; the switch covers CONTAIN, COVER and
        // STRETCH by name.
        for (int i = 0; i < 3; i++) {
            final ImageSettings.Fit fit = ImageSettings.Fit.values()[i];
            final String name = switch (fit) { case CONTAIN -> "Fit"; case COVER -> "Crop";
                    case STRETCH -> "Stretch"; };
            // rebuildWidgets is needed because a button's highlighted role is fixed when it is
            // created.
            button(20 + i * 54, 170, 50, name, () -> {
                settings = new ImageSettings(fit, settings.rgb(), settings.emissive(),
                        settings.focusX(), settings.focusY(), settings.zoom());
                rebuildWidgets();
            }, settings.fit() == fit);
        }
        button(20, 215, 160, "RGB subpixels  " + (settings.rgb() ? "ON" : "OFF"), () -> {
            settings = new ImageSettings(settings.fit(), !settings.rgb(), settings.emissive(),
                    settings.focusX(), settings.focusY(), settings.zoom());
            rebuildWidgets();
        }, settings.rgb());
        button(20, 247, 160, "Emissive   " + (settings.emissive() ? "ON" : "OFF"), () -> {
            settings = new ImageSettings(settings.fit(), settings.rgb(), !settings.emissive(),
                    settings.focusX(), settings.focusY(), settings.zoom());
            rebuildWidgets();
        }, settings.emissive());
        // Sound buttons appear only when the cached entry has video; transferTick rebuilds the
        // widgets when that availability changes.
        final ClientImages.Entry media = ClientImages.get(hash);
        videoControls = media != null && media.video != null;
        if (videoControls) {
            button(20, 275, 104, "Sound  " + (audioEnabled ? "ON" : "OFF"), () -> {
                audioEnabled = !audioEnabled;
                rebuildWidgets();
            }, audioEnabled);
            button(128, 275, 52, "Audio...", () -> minecraft.gui.setScreen(
                    new DisplayAudioScreen(this, audioSettings)), false);
        }
        // zoom ignores these unless the fit is Crop. Reset does not rebuild the widgets because no
        // button label depends on focus or zoom.
        button(panelWidth - 96, 46, 24, "-", () -> zoom(-0.25f), false);
        button(panelWidth - 66, 46, 24, "+", () -> zoom(.25f), false);
        button(panelWidth - 146, 46, 44, "Reset", () -> settings = new ImageSettings(
                settings.fit(), settings.rgb(), settings.emissive(), .5f, .5f, 1f), false);
        clear = button(20, 317, 92, "Clear display", () -> {
            if (!clearArmed) {
                clearArmed = true;
                clear.setMessage(label("Confirm clear"));
                status = "Click Confirm clear to remove the displayed image";
                return;
            }
            // CLEAR is sent with Wire.NONE, so no READY matches it; only a RESULT packet ends this
            // save.
            saving = true;
            started = System.currentTimeMillis();
            status = "Clearing display...";
            send(Wire.Op.CLEAR);
        }, false);
        // close and apply are stored because refreshEnabled reads them after the loop over
        // controls.
        close = button(panelWidth - 202, 317, 80, "Cancel", this::onClose, false);
        apply = button(panelWidth - 116, 317, 96, "Apply image", this::apply, true);
        refreshEnabled();
    }
    private Button button(int x, int y, int w, String title, Runnable action, boolean selected) {
        // The role is chosen by matching the title text, so renaming Apply image or Clear display
        // changes their styling; the Clear button keeps its destructive role after its message
        // changes.
        final StudioTheme.Role role = title.equals("Apply image") ? StudioTheme.Role.PRIMARY
                : title.equals("Clear display") ? StudioTheme.Role.DESTRUCTIVE
                : selected ? StudioTheme.Role.SELECTED : StudioTheme.Role.NORMAL;
        final Button b = addRenderableWidget(StudioTheme.button(x, y, w, 24, title, action, role));
        controls.add(b);
        return b;
    }
    /**
     * Every control is first switched off while loading or saving, then apply, clear and close get
     * their own rules: Apply also needs a hash, and Cancel stays usable during a load but not
     * during a save.
     */
    private void refreshEnabled() {
        controls.forEach(b -> b.active = !loading && !saving);
        url.setEditable(!loading && !saving);
        apply.active = !loading && !saving && !hash.isEmpty();
        clear.active = !loading && !saving;
        close.active = !saving;
    }
    /**
     * Ignored while busy. The source is called on ClientImages.IO, and both success and failure
     * are passed back through minecraft.execute, where results are dropped if this screen is no
     * longer the current one.
     */
    private void load(final Callable<ImageFiles.Image> source, final String progress) {
        if (loading || saving) return;
        loading = true;
        error = false;
        status = progress;
        refreshEnabled();
        try {
            ClientImages.IO.execute(() -> {
                try {
                    final ImageFiles.Image image = source.call();
                    minecraft.execute(() -> {
                        if (minecraft.gui.screen() != this) return;
                        loading = false;
                        // A null image means the user cancelled the picker.
                        if (image != null) {
                            imported = image;
                            hash = image.hash();
                            ClientImages.put(image);
                            // Example: a 1920 x 1080 image with a 512000-byte PNG shows "1920 x
                            // 1080 | 500 KiB | Ready to apply"; an animation of 360 frames shows
                            // "Loop 30.0s / 12fps / ..." since 360 / 12 = 30.
                            status = image.pixels().getWidth() + " x "
                                    + image.pixels().getHeight() + "  |  "
                                    + String.format(Locale.ROOT, "%.0f KiB",
                                    image.png().length / 1024d) + "  |  "
                                    + (image.animated() ? String.format(Locale.ROOT,
                                    "Loop %.1fs / 12fps / %s", image.video().frameCount() / 12d,
                                    image.video().hasAudio() ? "audio available" : "silent")
                                    : "Ready to apply");
                        } else status = "File selection cancelled";
                        // This rebuilds instead of calling refreshEnabled so the sound buttons can
                        // appear for a newly imported video.
                        rebuildWidgets();
                    });
                } catch (final Exception e) {
                    minecraft.execute(() -> {
                        if (minecraft.gui.screen() == this) {
                            loading = false;
                            error = true;
                            status = e.getMessage() == null ? "Image import failed"
                                    : e.getMessage();
                            refreshEnabled();
                        }
                    });
                }
            });
        } catch (final RejectedExecutionException e) {
            loading = false;
            error = true;
            status = "Image importer is busy";
            refreshEnabled();
        }
    }
    /**
     * Without a fresh import only the settings are saved. With one, BEGIN announces the PNG byte
     * length and the audio flag, and the upload then waits for READY before transferTick sends
     * chunks.
     */
    private void apply() {
        if (loading || saving || hash.isEmpty()) return;
        saving = true;
        error = false;
        clearArmed = false;
        started = System.currentTimeMillis();
        sent = 0;
        ready = false;
        transfer = UUID.randomUUID();
        if (imported == null) {
            status = "Saving display settings...";
            send(Wire.Op.APPLY);
        } else {
            status = "Preparing upload...";
            ClientLoaderBridge.send(new Wire(Wire.Op.BEGIN, pos, transfer, "",
                    imported.png().length, audioEnabled ? 1 : 0,
                    blocksWide, blocksHigh, settings, audioSettings, new byte[0]));
        }
        refreshEnabled();
    }
    /**
     * Settings-only request: it carries no transfer id and an empty payload.
     */
    private void send(final Wire.Op op) {
        ClientLoaderBridge.send(new Wire(op, pos, Wire.NONE, "", 0,
                audioEnabled ? 1 : 0, blocksWide, blocksHigh, settings,
                audioSettings, new byte[0]));
    }
    /**
     * Replaces the audio settings used by later sends; a null value is rejected with an exception.
     */
    public void audioSettings(final AudioSettings settings) {
        this.audioSettings = Objects.requireNonNull(settings);
    }
    /**
     * READY counts only during a save with a matching transfer id, and it restarts the stall
     * timer. RESULT is accepted for any transfer: index 1 means success and its text becomes the
     * status. On success the import is dropped, so a later Apply only resends settings, and a
     * confirmed clear also empties the hash.
     */
    public void receive(final Wire packet) {
        if (packet.op() == Wire.Op.READY && saving && packet.transfer().equals(transfer)) {
            ready = true;
            started = System.currentTimeMillis();
        } else if (packet.op() == Wire.Op.RESULT) {
            saving = false;
            ready = false;
            status = packet.text();
            error = packet.index() != 1;
            if (!error) {
                if (clearArmed) {
                    hash = "";
                    imported = null;
                    clearArmed = false;
                } else imported = null;
            }
            rebuildWidgets();
        }
    }
    /**
     * Must be called regularly while the screen is open; it is the only place chunks are sent and
     * stalls are detected.
     */
    public void transferTick() {
        if (saving && System.currentTimeMillis() - started
                > 65000L) {
            saving = false;
            ready = false;
            error = true;
            status = "Upload stalled; reopen the editor to check the display";
            refreshEnabled();
        }
        if (ready && saving && imported != null) {
            final byte[] bytes = imported.png();
            // Up to two 24 KiB chunks per tick
            for (int i = 0; i < 2 && sent * (long) ChunkTransfer.CHUNK < bytes.length; i++) {
                final int offset = sent * ChunkTransfer.CHUNK;
                final int end = (int) Math.min(bytes.length, offset + (long) ChunkTransfer.CHUNK);
                ClientLoaderBridge.send(new Wire(Wire.Op.CHUNK, pos, transfer, "", 0, sent++,
                        blocksWide, blocksHigh, settings, Arrays.copyOfRange(bytes, offset, end)));
                started = System.currentTimeMillis();
            }
            final long uploaded = Math.min(bytes.length, sent * (long) ChunkTransfer.CHUNK);
            status = uploaded == bytes.length ? "Validating and saving image..."
                    : "Uploading image  " + (uploaded * 100 / bytes.length) + "%";
            // Once every byte is sent, ready is cleared so no more chunks go out; saving stays
            // true until the RESULT arrives.
            if (uploaded == bytes.length) ready = false;
        }
        // A hash that is not in the client cache is requested from the display's position, and
        // this check repeats every tick until the entry appears.
        if (!hash.isEmpty() && ClientImages.get(hash) == null) ClientImages.request(pos, hash);
        final ClientImages.Entry media = ClientImages.get(hash);
        if ((media != null && media.video != null) != videoControls) rebuildWidgets();
    }
    /**
     * Only Crop zoom can change. The zoom is floored at 1x with no upper bound, so 1.0 - 0.25
     * becomes max(0.75, 1) = 1.
     */
    private void zoom(final float amount) {
        if (settings.fit() != ImageSettings.Fit.COVER) return;
        settings = new ImageSettings(settings.fit(), settings.rgb(), settings.emissive(),
                settings.focusX(), settings.focusY(), Math.max(settings.zoom() + amount, 1f));
    }
    /**
     * All panel drawing happens inside the translate-and-scale pose, so layout numbers below are
     * in unscaled panel units.
     */
    @Override public void extractRenderState(final GuiGraphicsExtractor g, final int mx, final int my, final float delta) {
        g.fill(0, 0, width, height, 0xC00B0F15);
        g.pose().pushMatrix();
        g.pose().translate(offsetX, offsetY);
        g.pose().scale(scale, scale);
        StudioTheme.card(g, 0, 0, panelWidth, PANEL_HEIGHT);
        g.fill(1, 4, panelWidth - 1, 36, 0xFF382532);
        g.fill(0, 36, panelWidth, 37, 0xFF5B5156);
        g.text(font, label("IMAGE STUDIO"), 20, 14, TEXT, false);
        g.text(font, label(blocksWide + " x " + blocksHigh + " DISPLAY"),
                panelWidth - 130, 14, ACCENT, false);
        round(g, 10, 46, 180, PANEL_HEIGHT - 100, 8, PANEL);
        round(g, 20, 112, 110, 24, 5, 0xFF171C24);
        g.outline(20, 112, 110, 24, url.isFocused() ? ACCENT : 0xFF3C4858);
        g.text(font, label("SOURCE"), 20, 57, MUTED, false);
        g.text(font, label("LAYOUT"), 20, 151, MUTED, false);
        g.text(font, label("DISPLAY EFFECTS"), 20, 198, MUTED, false);
        g.text(font, label("PREVIEW"), 208, 54, MUTED, false);
        g.text(font, label(StudioTheme.fit(settings.fit() == ImageSettings.Fit.COVER
                ? String.format(Locale.ROOT, "Crop %.2fx", settings.zoom())
                : settings.fit() == ImageSettings.Fit.CONTAIN
                ? "Original ratio" : "Fill display", panelWidth - 440)), 286, 54, MUTED, false);
        final int ax = 208;
        final int ay = 83;
        final int aw = panelWidth - 230;
        final int ah = PANEL_HEIGHT - 160;
        // The preview keeps the display's block aspect ratio. Example: panelWidth 720 gives a 490
        // x 194 area; a 4 x 2 display (aspect 2) gets pw = min(490, 388) = 388, ph = 194, px = 208
        // + 51 = 259 and py = 83.
        final float aspect = blocksWide / (float) blocksHigh;
        pw = Math.max(1, (int) Math.min(aw, ah * aspect));
        ph = Math.max(1, (int) (pw / aspect));
        px = ax + (aw - pw) / 2;
        py = ay + (ah - ph) / 2;
        round(g, ax - 3, ay - 3, aw + 6, ah + 6, 6, 0xFF10141A);
        g.fill(px, py, px + pw, py + ph, 0xFF06090D);
        final ClientImages.Entry image = ClientImages.get(hash);
        if (image != null) {
            // The mapping gives the image's placement as fractions of the preview rectangle plus
            // the texture UV range to show, which differs by fit, focus and zoom.
            final ImageSettings.Mapping m = settings.mapping(image.pixels.getWidth(),
                    image.pixels.getHeight(), blocksWide, blocksHigh);
            final int x = px + Math.round(m.left() * pw);
            final int y = py + Math.round(m.top() * ph);
            final ClientImages.Texture texture = image.texture(hash, settings.rgb());
            if (texture != null) g.blit(texture.id(), x, y,
                    x + Math.round((m.right() - m.left()) * pw),
                    y + Math.round((m.bottom() - m.top()) * ph),
                    texture.u(m.u0()), texture.u(m.u1()), texture.v(m.v0()), texture.v(m.v1()));
        } else {
            final Component text = label(hash.isEmpty() ? "Your image, in your world"
                    : "Loading saved image...");
            g.text(font, text, px + (pw - font.width(text)) / 2,
                    py + ph / 2 - 4, MUTED, false);
        }
        g.outline(px - 1, py - 1, pw + 2, ph + 2, 0xFF425162);
        // Faint lines mark the block boundaries inside the preview, so 4 blocks wide draws 3
        // vertical lines.
        for (int i = 1; i < blocksWide; i++) {
            final int x = px + pw * i / blocksWide;
            g.fill(x, py, x + 1, py + ph, 0x407B8DA1);
        }
        for (int i = 1; i < blocksHigh; i++) {
            final int y = py + ph * i / blocksHigh;
            g.fill(px, y, px + pw, y + 1, 0x407B8DA1);
        }
        g.text(font, label(StudioTheme.fit(settings.fit() == ImageSettings.Fit.COVER
                ? "Drag: pan / Scroll: zoom / Shift: fine"
                : "Fit: original ratio / Crop: fill", panelWidth - 230)), 208, 285, MUTED, false);
        final String shown = StudioTheme.fit(status, panelWidth - 40);
        g.text(font, label(shown), 20, 301, error ? 0xFFFF948C
                : loading || saving ? ACCENT : MUTED, false);
        if (saving && imported != null) {
            // Bar length is the fraction of PNG bytes sent, capped at 1 because the last chunk can
            // be short.
            final int bar = (int) ((panelWidth - 40) * Math.min(1f, sent * (float) ChunkTransfer.CHUNK / imported.png().length));
            g.fill(20, 313, 20 + bar, 315, ACCENT);
        }
        // Widgets were placed in panel space, so the mouse position is converted into the same
        // space before they render hover states.
        super.extractRenderState(g, (int) ((mx - offsetX) / scale),
                (int) ((my - offsetY) / scale), delta);
        g.pose().popMatrix();
    }
    /**
     * Two overlapping fills leave each corner pixel empty to suggest rounded corners.
     */
    static void round(final GuiGraphicsExtractor g, final int x, final int y, final int w,
                      final int h, final int r, final int color) {
        g.fill(x + 1, y, x + w - 1, y + h, color);
        g.fill(x, y + 1, x + w, y + h - 1, color);
    }
    /**
     * Inverts the render transform: subtract the offset, then divide by the scale.
     */
    private MouseButtonEvent local(final MouseButtonEvent e) {
        return new MouseButtonEvent((e.x() - offsetX) / scale, (e.y() - offsetY) / scale, e.buttonInfo());
    }
    @Override public boolean mouseClicked(final MouseButtonEvent e, final boolean twice) {
        final MouseButtonEvent p = local(e);
        // Panning starts only in Crop mode, when not busy, with button 1 inside the preview; the
        // click is then consumed instead of reaching the widgets.
        dragging = !loading && !saving && settings.fit() == ImageSettings.Fit.COVER
                && p.x() >= px && p.x() <= px + pw && p.y() >= py && p.y() <= py + ph
                && p.button() == 1;
        return dragging || super.mouseClicked(p, twice);
    }
    @Override public boolean mouseDragged(final MouseButtonEvent e, final double dx, final double dy) {
        if (dragging) {
            final ClientImages.Entry image = ClientImages.get(hash);
            if (image != null) {
                final ImageSettings.Mapping m = settings.mapping(image.pixels.getWidth(),
                        image.pixels.getHeight(), blocksWide, blocksHigh);
                // dx is divided by scale to get panel pixels, then by pw to get a fraction of the
                // preview, then multiplied by the visible UV span. It is subtracted so the image
                // follows the cursor. Example: scale 1, pw 388, span 0.5 and dx 38.8 move focus by
                // 0.05, clamped to 0..1.
                settings = new ImageSettings(settings.fit(), settings.rgb(), settings.emissive(),
                        Math.clamp(settings.focusX() - (float) dx / scale / pw * (m.u1() - m.u0()), 0f, 1f),
                        Math.clamp(settings.focusY() - (float) dy / scale / ph * (m.v1() - m.v0()), 0f, 1f),
                        settings.zoom());
            }
            return true;
        }
        return super.mouseDragged(local(e), dx / scale, dy / scale);
    }
    @Override public boolean mouseReleased(final MouseButtonEvent e) {
        dragging = false;
        return super.mouseReleased(local(e));
    }
    @Override public boolean mouseScrolled(final double x, final double y, final double dx, final double dy) {
        // Each scroll unit adds 0.01 zoom, or 0.001 with Shift held, through zoom so only Crop is
        // affected.
        if (loading || saving) return false;
        zoom((float) dy * (minecraft.hasShiftDown() ? .001f : .01f));
        return true;
    }
    @Override public boolean keyPressed(final KeyEvent event) {
        // Paste imports from the clipboard unless the URL box has focus, where it falls through so
        // the text is pasted into the box.
        if (event.isPaste() && !url.isFocused()) {
            load(ImageImport::clipboard, "Reading clipboard...");
            return true;
        }
        return super.keyPressed(event);
    }
    @Override public void onFilesDrop(final List<Path> paths) {
        // Only the first dropped path is imported.
        if (!paths.isEmpty()) load(() -> ImageImport.file(paths.getFirst()),
                "Reading image or decoding MP4...");
    }
    @Override public boolean isPauseScreen() { return false; }
    /**
     * While a save is running, Escape and Cancel are both refused, so the screen stays open to
     * receive READY and RESULT and to keep sending chunks.
     */
    @Override public boolean shouldCloseOnEsc() { return !saving; }
    @Override public void onClose() {
        if (!saving) minecraft.gui.setScreen(null);
    }
}
