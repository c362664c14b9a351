/*
 * Client screen for choosing an image or video source, setting how it maps onto a display of
 * blocksWide by blocksHigh blocks, and sending the result to the server as Wire packets. Imports
 * run on ClientImages.IO and are handed back to the client thread through field_22787.execute.
 * Applying either sends APPLY with settings only, or sends BEGIN and then CHUNK packets from
 * transferTick once a READY with the same transfer id arrives; a RESULT packet ends any save or
 * clear. The loading and saving flags gate the controls through refreshEnabled, and a compact
 * paged layout replaces the scaled panel on small screens.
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

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public final class ImageEditor extends class_437 {
    private static final int BG = StudioTheme.BACKGROUND;
    private static final int MUTED = StudioTheme.MUTED;
    private static final int TEXT = StudioTheme.TEXT;
    private static final int ACCENT = StudioTheme.ACCENT;
    private final class_2338 pos;
    private final int blocksWide;
    private final int blocksHigh;
    /**
     * Immutable value that is replaced whole on every change; each toggle copies the other five
     * fields unchanged.
     */
    private ImageSettings settings;
    /**
     * ClientImages key of the media shown in the preview; an empty string means there is nothing
     * to apply, which keeps Apply disabled.
     */
    private String hash;
    private String status = "Choose a source, then apply to the display";
    /**
     * Set only by a finished local import and cleared by a successful RESULT, so apply uploads
     * bytes only when it is non-null.
     */
    private ImageFiles.Image imported;
    private boolean loading;
    private boolean saving;
    private boolean ready;
    private boolean dragging;
    /**
     * First click of Clear sets it and second click sends CLEAR; receive also reads it to tell a
     * successful clear from a successful apply.
     */
    private boolean clearArmed;
    private boolean error;
    private boolean audioEnabled;
    private AudioSettings audioSettings;
    private boolean videoControls;
    /**
     * Id of the current upload, regenerated by each apply; READY packets that carry a different id
     * are ignored.
     */
    private UUID transfer = Wire.NONE;
    /**
     * Count of chunks already sent, which is also the index of the next chunk to send.
     */
    private int sent;
    /**
     * Time of the last progress event; transferTick treats more than 65000 ms without progress as
     * a stall.
     */
    private long started;
    /**
     * Panel-to-screen transform: render translates by the offsets and then scales, and local
     * undoes both for mouse events.
     */
    private float scale = 1F;
    private float offsetX;
    private float offsetY;
    private int panelWidth = 720;
    private static final int PANEL_HEIGHT = 354;
    private class_342 url;
    private class_4185 apply;
    private class_4185 close;
    private class_4185 clear;
    private final List<class_4185> controls = new ArrayList<>();
    /**
     * Preview rectangle in panel coordinates, written during rendering and read by the mouse
     * handlers for hit testing and drag scaling.
     */
    private int px;
    private int py;
    private int pw;
    private int ph;

    private enum Page {
        SOURCE, LAYOUT, EFFECTS
    }

    private Page page = Page.SOURCE;
    private boolean compact;
    private int panelHeight = PANEL_HEIGHT;

    public ImageEditor(Wire open) {
        super(label("Image Studio"));
        pos = open.pos();
        blocksWide = open.width();
        blocksHigh = open.height();
        settings = open.settings();
        hash = open.text();
        // An index of 1 in the opening packet means sound is on, and the same 1 or 0 encoding is
        // sent back in every outgoing packet.
        audioEnabled = open.index() == 1;
        audioSettings = open.audioSettings();
    }

    public class_2338 position() {
        return pos;
    }

    public float displayAspect() {
        // Width over height in blocks, so a 4 by 2 display gives 2.0; the preview box and the
        // mapping are sized from it.
        return (float) blocksWide / blocksHigh;
    }

    public ImageSettings.Mapping displayMapping(int width, int height) {
        return settings.mapping(width, height, blocksWide, blocksHigh);
    }

    public class_4185 addStudioAction(String name, Runnable action) {
        // Full layout puts the action at x 314, just right of Settings (208 plus width 100);
        // compact puts it at panelWidth - 196. Because it goes through button, refreshEnabled
        // keeps it in step afterwards.
        class_4185 b = button(compact ? panelWidth - 196 : 314, 6, 108, name, action, false);
        b.field_22763 = !loading && !saving;
        return b;
    }

    public static class_2561 label(String text) {
        return class_2561.method_43470(text);
    }

    @Override
    protected void method_25426() {
        // The text field is recreated on every layout pass, so its text is carried over to survive
        // rebuilds after toggles and page switches.
        var oldUrl = url == null ? "" : url.method_1882();
        controls.clear();
        // Compact when width is below 600 or height below 370, so an 800 by 360 screen uses the
        // paged layout.
        compact = field_22789 < 600 || field_22790 < 370;
        if (compact) {
            initCompact(oldUrl);
            return;
        }
        panelHeight = PANEL_HEIGHT;
        // Panel width follows the screen minus a 24 px margin, clamped to 560..780: a 1000 px
        // screen gives 780 and a 650 px screen gives 626.
        panelWidth = Math.clamp(field_22789 - 24, 560, 780);
        // Scale is capped at 1 so the panel never grows; for a 900 by 500 screen, min(1, 884/780,
        // 484/354) = 1 and offsetX = (900 - 780) / 2 = 60.
        scale = Math.min(1F, Math.min((field_22789 - 16F) / panelWidth, (field_22790 - 16F) / PANEL_HEIGHT));
        offsetX = (field_22789 - panelWidth * scale) / 2F;
        offsetY = (field_22790 - PANEL_HEIGHT * scale) / 2F;
        button(208, 6, 100, "Settings", () -> field_22787.method_1507(new DisplaySettingsScreen(this)), false);
        button(20, 76, 72, "Files", () -> load(ImageImport::choose, "Opening file explorer..."), false);
        button(98, 76, 82, "Clipboard", () -> load(ImageImport::clipboard, "Reading clipboard..."), false);
        // Added to the screen right away here, whereas the compact layout adds it only on the
        // Source page.
        url = method_37063(new class_342(field_22793, 26, 119, 98, 12, label("Image URL")));
        url.method_1858(false);
        url.method_1880(2048);
        url.method_1852(oldUrl);
        url.method_47404(label("https://image..."));
        url.method_1868(TEXT);
        button(136, 112, 44, "Load", () -> load(() -> ImageImport.url(url.method_1882()), "Downloading image..."),
                false);
        // Takes the first three Fit constants in order; the switch names each for its button.
        for (int i = 0; i < 3; i++) {
            var fit = ImageSettings.Fit.values()[i];
            var name = switch (fit) {
                case CONTAIN -> "Fit";
                case COVER -> "Crop";
                case STRETCH -> "Stretch";
            };
            button(20 + i * 54, 170, 50, name, () -> {
                // Replaces settings with one changed field and then rebuilds, so the button labels
                // and the selected role match the new state.
                settings = new ImageSettings(fit, settings.rgb(), settings.emissive(),
                        settings.focusX(), settings.focusY(), settings.zoom());
                method_41843();
            }, settings.fit() == fit);
        }
        button(20, 215, 160, "RGB subpixels  " + (settings.rgb() ? "ON" : "OFF"), () -> {
            settings = new ImageSettings(settings.fit(), !settings.rgb(), settings.emissive(),
                    settings.focusX(), settings.focusY(), settings.zoom());
            method_41843();
        }, settings.rgb());
        button(20, 247, 160, "Emissive   " + (settings.emissive() ? "ON" : "OFF"), () -> {
            settings = new ImageSettings(settings.fit(), settings.rgb(), !settings.emissive(),
                    settings.focusX(), settings.focusY(), settings.zoom());
            method_41843();
        }, settings.emissive());
        var media = ClientImages.get(hash);
        // Sound buttons exist only while the cached media has a video part; transferTick rebuilds
        // the screen when that changes.
        videoControls = media != null && media.video != null;
        if (videoControls) {
            button(20, 275, 104, "Sound  " + (audioEnabled ? "ON" : "OFF"), () -> {
                audioEnabled = !audioEnabled;
                method_41843();
            }, audioEnabled);
            button(128, 275, 52, "Audio...", () -> field_22787.method_1507(new DisplayAudioScreen(this, audioSettings)), false);
        }
        // Each click moves zoom by 0.25, but zoom ignores it unless the fit is COVER.
        button(panelWidth - 96, 46, 24, "-", () -> zoom(-.25F), false);
        button(panelWidth - 66, 46, 24, "+", () -> zoom(.25F), false);
        // Centers the focus at (0.5, 0.5) and resets zoom to 1 while keeping fit, RGB and
        // emissive.
        button(panelWidth - 146, 46, 44, "Reset", () -> settings = new ImageSettings(settings.fit(),
                settings.rgb(), settings.emissive(), .5F, .5F, 1F), false);
        clear = button(20, 317, 92, "Clear display", () -> {
            // The first click only arms the clear and relabels the button; only the second click
            // sends CLEAR.
            if (!clearArmed) {
                clearArmed = true;
                clear.method_25355(label("Confirm clear"));
                status = "Click Confirm clear to remove the displayed image";
                return;
            }
            // Marks a save in progress so RESULT handling and the stall timeout apply to the clear
            // as well.
            saving = true;
            started = System.currentTimeMillis();
            status = "Clearing display...";
            send(Wire.Op.CLEAR);
        }, false);
        // Cancel goes through method_25419, which does nothing while saving.
        close = button(panelWidth - 202, 317, 80, "Cancel", this::method_25419, false);
        apply = button(panelWidth - 116, 317, 96, "Apply image", this::apply, true);
        refreshEnabled();
    }

    private void initCompact(String oldUrl) {
        panelWidth = Math.min(field_22789 - 16, 780);
        panelHeight = Math.min(field_22790 - 16, PANEL_HEIGHT);
        scale = 1F;
        offsetX = (field_22789 - panelWidth) / 2F;
        offsetY = (field_22790 - panelHeight) / 2F;
        button(panelWidth - 80, 6, 64, "Settings", () -> field_22787.method_1507(new DisplaySettingsScreen(this)),
                false);
        // Three equal columns with 16 px side margins and two 8 px gaps (48 px in all): a 400 px
        // panel gives w = 117 and columns at x 16, 141 and 266.
        int w = (panelWidth - 48) / 3;
        // One tab per Page, labelled from the enum name with only the first letter kept upper
        // case, so SOURCE shows as "Source".
        for (var value : Page.values())
            button(16 + value.ordinal() * (w + 8), 40, w,
                    value.name().charAt(0) + value.name().substring(1).toLowerCase(Locale.ROOT),
                    () -> {
                        page = value;
                        method_41843();
                    }, page == value);
        // Always created because refreshEnabled and the next rebuild read it, but added to the
        // screen only on the Source page.
        url = new class_342(field_22793, 22, 119, panelWidth - 120, 12, label("Image URL"));
        url.method_1858(false);
        url.method_1880(2048);
        url.method_1852(oldUrl);
        url.method_47404(label("https://..."));
        url.method_1868(TEXT);
        var media = ClientImages.get(hash);
        videoControls = media != null && media.video != null;
        if (page == Page.SOURCE) {
            button(16, 80, 80, "Files", () -> load(ImageImport::choose, "Opening file explorer..."), false);
            button(104, 80, 92, "Clipboard", () -> load(ImageImport::clipboard, "Reading clipboard..."), false);
            method_37063(url);
            button(panelWidth - 80, 112, 64, "Load",
                    () -> load(() -> ImageImport.url(url.method_1882()), "Downloading image..."), false);
        } else if (page == Page.LAYOUT) {
            for (int i = 0; i < 3; i++) {
                var fit = ImageSettings.Fit.values()[i];
                var name = switch (fit) {
                    case CONTAIN -> "Fit";
                    case COVER -> "Crop";
                    case STRETCH -> "Stretch";
                };
                button(16 + i * (w + 8), 74, w, name, () -> {
                    settings = new ImageSettings(fit, settings.rgb(), settings.emissive(),
                            settings.focusX(), settings.focusY(), settings.zoom());
                    method_41843();
                }, settings.fit() == fit);
            }
        } else {
            button(16, 78, panelWidth - 32, "RGB subpixels  " + (settings.rgb() ? "ON" : "OFF"), () -> {
                settings = new ImageSettings(settings.fit(), !settings.rgb(), settings.emissive(),
                        settings.focusX(), settings.focusY(), settings.zoom());
                method_41843();
            }, settings.rgb());
            button(16, 108, panelWidth - 32, "Emissive   " + (settings.emissive() ? "ON" : "OFF"), () -> {
                settings = new ImageSettings(settings.fit(), settings.rgb(), !settings.emissive(),
                        settings.focusX(), settings.focusY(), settings.zoom());
                method_41843();
            }, settings.emissive());
            if (videoControls) {
                button(16, 138, panelWidth - 120, "Sound  " + (audioEnabled ? "ON" : "OFF"), () -> {
                    audioEnabled = !audioEnabled;
                    method_41843();
                }, audioEnabled);
                button(panelWidth - 96, 138, 80, "Audio...",
                        () -> field_22787.method_1507(new DisplayAudioScreen(this, audioSettings)), false);
            }
        }
        // Footer buttons sit 28 px above the panel bottom and use the same three-column split.
        int footer = panelHeight - 28;
        int bw = (panelWidth - 48) / 3;
        clear = button(16, footer, bw, "Clear", () -> {
            if (!clearArmed) {
                clearArmed = true;
                clear.method_25355(label("Confirm clear"));
                status = "Click Confirm clear to remove the image";
                return;
            }
            saving = true;
            started = System.currentTimeMillis();
            status = "Clearing display...";
            send(Wire.Op.CLEAR);
        }, false);
        close = button(24 + bw, footer, bw, "Cancel", this::method_25419, false);
        apply = button(32 + 2 * bw, footer, bw, "Apply image", this::apply, true);
        refreshEnabled();
    }

    private class_4185 button(int x, int y, int w, String title, Runnable action, boolean selected) {
        // Role comes from the title: "Apply image" is primary, any title starting with "Clear"
        // (including "Clear display") is destructive, and otherwise the selected flag decides.
        var role = title.equals("Apply image") ? StudioTheme.Role.PRIMARY
                : title.startsWith("Clear") ? StudioTheme.Role.DESTRUCTIVE
                : selected ? StudioTheme.Role.SELECTED : StudioTheme.Role.NORMAL;
        var b = method_37063(StudioTheme.button(x, y, w, 24, title, action, role));
        // Every button is recorded so refreshEnabled can switch them all together.
        controls.add(b);
        return b;
    }

    private void refreshEnabled() {
        // Order matters: this pass enables or disables everything, and the lines after it override
        // Apply (which also needs a hash), Clear, and Cancel (blocked only by saving).
        controls.forEach(b -> b.field_22763 = !loading && !saving);
        url.method_1888(!loading && !saving);
        apply.field_22763 = !loading && !saving && !hash.isEmpty();
        clear.field_22763 = !loading && !saving;
        close.field_22763 = !saving;
    }

    private void load(Callable<ImageFiles.Image> source, String progress) {
        // Only one import or save runs at a time; extra requests are dropped silently.
        if (loading || saving)
            return;
        loading = true;
        error = false;
        status = progress;
        refreshEnabled();
        try {
        // The source is called on the IO executor; results and errors are marshalled back through
        // field_22787.execute before any field is touched.
        ClientImages.IO.execute(() -> {
            try {
                var image = source.call();
                field_22787.execute(() -> {
                    // If this screen is no longer the current one, the result is dropped entirely,
                    // including the cache put.
                    if (field_22787.field_1755 != this)
                        return;
                    loading = false;
                    if (image != null) {
                        imported = image;
                        // The new hash points the preview at the image, and ClientImages.put makes
                        // it reachable through ClientImages.get.
                        hash = image.hash();
                        ClientImages.put(image);
                        // Status line example: a 1920 by 1080 PNG of 512000 bytes reads "1920 x
                        // 1080  |  500 KiB  |  Ready to apply", and an animation of 60 frames
                        // reads "Loop 5.0s / 12fps / ...".
                        status = image.pixels().getWidth() + " x " + image.pixels().getHeight()
                                + "  |  " + String.format(Locale.ROOT, "%.0f KiB", image.png().length / 1024D)
                                + "  |  " + (image.animated() ? String.format(Locale.ROOT, "Loop %.1fs / 12fps / %s",
                                                image.video().frameCount() / 12D,
                                                image.video().hasAudio() ? "audio available" : "silent")
                                        : "Ready to apply");
                    } else {
                        // A null image from the source is taken as a cancelled selection, not as
                        // an error.
                        status = "File selection cancelled";
                    }
                    // Rebuilds rather than only refreshing, so sound controls appear for a new
                    // video and all enabled states reset.
                    method_41843();
                });
            } catch (Exception e) {
                field_22787.execute(() -> {
                    if (field_22787.field_1755 != this)
                        return;
                    loading = false;
                    error = true;
                    // The exception message is shown as it is, with a generic text when it has
                    // none.
                    status = e.getMessage() == null ? "Image import failed" : e.getMessage();
                    refreshEnabled();
                });
            }
        });
        } catch (RejectedExecutionException e) {
            // The executor refused the task, so the state set above is rolled back here on the
            // calling thread.
            loading = false;
            error = true;
            status = "Image importer is busy";
            refreshEnabled();
        }
    }

    private void apply() {
        if (loading || saving || hash.isEmpty())
            return;
        saving = true;
        error = false;
        // Disarms clear so that a successful RESULT is read as an apply and the hash is kept.
        clearArmed = false;
        started = System.currentTimeMillis();
        sent = 0;
        ready = false;
        // A fresh id makes READY packets from any earlier upload fail the check in receive.
        transfer = UUID.randomUUID();
        if (imported == null) {
            status = "Saving display settings...";
            send(Wire.Op.APPLY);
        } else {
            status = "Preparing upload...";
            // BEGIN announces the PNG length but carries no bytes; chunks start only after a
            // matching READY.
            ClientLoaderBridge.send(new Wire(Wire.Op.BEGIN, pos, transfer, "", imported.png().length,
                    audioEnabled ? 1 : 0, blocksWide, blocksHigh, settings, audioSettings, new byte[0]));
        }
        refreshEnabled();
    }

    private void send(Wire.Op op) {
        // Packets from here carry Wire.NONE as the transfer id and an empty payload, since CLEAR
        // and APPLY send no image data.
        ClientLoaderBridge.send(new Wire(op, pos, Wire.NONE, "", 0, audioEnabled ? 1 : 0, blocksWide,
                blocksHigh, settings, audioSettings, new byte[0]));
    }

    public void audioSettings(AudioSettings settings) {
        // Rejects null, so audioSettings is never null after this call.
        audioSettings = Objects.requireNonNull(settings);
    }

    public void receive(Wire packet) {
        // READY counts only while saving and for the current transfer id; it restarts the stall
        // timer so the upload gets a full 65 s.
        if (packet.op() == Wire.Op.READY && saving && packet.transfer().equals(transfer)) {
            ready = true;
            started = System.currentTimeMillis();
        } else if (packet.op() == Wire.Op.RESULT) {
            saving = false;
            ready = false;
            status = packet.text();
            // An index of 1 means success; any other value shows the text as an error.
            error = packet.index() != 1;
            if (!error) {
                // After a successful clear the display is empty, so the hash is cleared, which
                // disables Apply. After a successful apply only the import is dropped, so the next
                // apply sends settings alone. On failure the import is kept for a retry.
                if (clearArmed) {
                    hash = "";
                    imported = null;
                    clearArmed = false;
                } else {
                    imported = null;
                }
            }
            // Rebuilding restores the enabled states and resets the armed Clear label.
            method_41843();
        }
    }

    public void transferTick() {
        // A stall means no READY, chunk or start for over 65000 ms; saving is released so the
        // screen can close.
        if (saving && System.currentTimeMillis() - started > 65000L) {
            saving = false;
            ready = false;
            error = true;
            status = "Upload stalled; reopen the editor to check the display";
            refreshEnabled();
        }
        if (ready && saving && imported != null) {
            var bytes = imported.png();
            // Up to two 24 KiB chunks per tick
            for (int i = 0; i < 2 && sent * (long) ChunkTransfer.CHUNK < bytes.length; i++) {
                // Offsets are computed with long math before narrowing; with 24576-byte chunks and
                // a 50000-byte PNG, chunk 2 covers bytes 49152 to 50000.
                int offset = sent * ChunkTransfer.CHUNK;
                int end = (int) Math.min(bytes.length, offset + (long) ChunkTransfer.CHUNK);
                // The chunk index travels in the index field, and sent is advanced only after
                // being written.
                ClientLoaderBridge.send(new Wire(Wire.Op.CHUNK, pos, transfer, "", 0, sent++, blocksWide,
                        blocksHigh, settings, Arrays.copyOfRange(bytes, offset, end)));
                started = System.currentTimeMillis();
            }
            // Uploaded bytes are capped at the PNG size because the last chunk can be short: two
            // of three chunks gives 49152 of 50000, shown as 98%.
            long uploaded = Math.min(bytes.length, sent * (long) ChunkTransfer.CHUNK);
            status = uploaded == bytes.length ? "Validating and saving image..."
                    : "Uploading image  " + uploaded * 100 / bytes.length + "%";
            // Sending stops once every byte is out, but saving stays set until RESULT arrives.
            if (uploaded == bytes.length)
                ready = false;
        }
        // A saved hash with no cached media, as when opening an existing display, triggers a
        // request to the server on each call until the media arrives.
        if (!hash.isEmpty() && ClientImages.get(hash) == null)
            ClientImages.request(pos, hash);
        var media = ClientImages.get(hash);
        // Rebuilds only when video availability differs from what the current layout was built
        // with.
        if ((media != null && media.video != null) != videoControls)
            method_41843();
    }

    private void zoom(float amount) {
        // Zoom has meaning only for COVER; other fits keep zoom unchanged.
        if (settings.fit() != ImageSettings.Fit.COVER)
            return;
        // Zoom never drops below 1 and has no upper bound; 1.1 minus 0.25 becomes 1.0.
        settings = new ImageSettings(settings.fit(), settings.rgb(), settings.emissive(),
                settings.focusX(), settings.focusY(), Math.max(settings.zoom() + amount, 1F));
    }

    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        if (compact) {
            renderCompact(g, mx, my, delta);
            return;
        }
        g.method_25294(0, 0, field_22789, field_22790, BG);
        g.method_51448().pushMatrix();
        g.method_51448().translate(offsetX, offsetY);
        g.method_51448().scale(scale, scale);
        // Everything from here is drawn under the translate and scale, so coordinates are panel
        // coordinates.
        StudioTheme.card(g, 0, 0, panelWidth, PANEL_HEIGHT);
        g.method_51439(field_22793, label("IMAGE STUDIO"), 20, 14, TEXT, false);
        g.method_51439(field_22793, label(blocksWide + " x " + blocksHigh + " DISPLAY"),
                panelWidth - 130, 14, ACCENT, false);
        g.method_25294(20, 112, 130, 136, StudioTheme.INPUT);
        PortGui.outline(g, 20, 112, 110, 24, url.method_25370() ? TEXT : StudioTheme.BORDER);
        g.method_51439(field_22793, label("SOURCE"), 20, 57, MUTED, false);
        g.method_51439(field_22793, label("LAYOUT"), 20, 151, MUTED, false);
        g.method_51439(field_22793, label("DISPLAY EFFECTS"), 20, 198, MUTED, false);
        g.method_51439(field_22793, label("PREVIEW"), 208, 54, MUTED, false);
        g.method_51439(field_22793, label(StudioTheme.fit(settings.fit() == ImageSettings.Fit.COVER
                ? String.format(Locale.ROOT, "Crop %.2fx", settings.zoom())
                : settings.fit() == ImageSettings.Fit.CONTAIN
                        ? "Original ratio"
                        : "Fill display", panelWidth - 440)), 286, 54, MUTED, false);

        int ax = 208;
        int ay = 83;
        int aw = panelWidth - 230;
        int ah = 194;
        float aspect = displayAspect();
        // Largest box of the display aspect inside aw by ah; with panelWidth 780 and a 4 by 2
        // display, aw = 550 and pw = min(550, 194 * 2) = 388, ph = 194, px = 208 + 81 = 289 and py
        // = 83.
        pw = Math.max(1, (int) Math.min(aw, ah * aspect));
        ph = Math.max(1, (int) (pw / aspect));
        px = ax + (aw - pw) / 2;
        py = ay + (ah - ph) / 2;
        g.method_25294(px, py, px + pw, py + ph, StudioTheme.INPUT);
        var image = ClientImages.get(hash);
        if (image != null) {
            // The mapping gives the image rectangle as fractions of the display (left, top, right,
            // bottom) plus a UV window, which are scaled here into preview pixels.
            var m = displayMapping(image.pixels.getWidth(), image.pixels.getHeight());
            int x = px + Math.round(m.left() * pw);
            int y = py + Math.round(m.top() * ph);
            var texture = image.texture(hash, settings.rgb());
            if (texture != null)
                g.method_70845(texture.id(), x, y,
                        x + Math.round((m.right() - m.left()) * pw), y + Math.round((m.bottom() - m.top()) * ph),
                        texture.u(m.u0()), texture.u(m.u1()), texture.v(m.v0()), texture.v(m.v1()));
        } else {
            var text = label(hash.isEmpty() ? "Your image, in your world" : "Loading saved image...");
            g.method_51439(field_22793, text, px + (pw - field_22793.method_27525(text)) / 2, py + ph / 2 - 4, MUTED,
                    false);
        }
        PortGui.outline(g, px - 1, py - 1, pw + 2, ph + 2, StudioTheme.BORDER);
        // Block seams are drawn with integer division; a 4-wide display gets 3 vertical lines at
        // pw/4, pw/2 and 3pw/4.
        for (int i = 1; i < blocksWide; i++) {
            int x = px + pw * i / blocksWide;
            g.method_25294(x, py, x + 1, py + ph, StudioTheme.BORDER);
        }
        for (int i = 1; i < blocksHigh; i++) {
            int y = py + ph * i / blocksHigh;
            g.method_25294(px, y, px + pw, y + 1, StudioTheme.BORDER);
        }
        g.method_51439(field_22793, label(StudioTheme.fit(settings.fit() == ImageSettings.Fit.COVER
                ? "Drag: pan / Scroll: zoom / Shift: fine"
                : "Fit: original ratio / Crop: fill", panelWidth - 230)), 208, 285, MUTED, false);
        String shown = StudioTheme.fit(status, panelWidth - 40);
        g.method_51439(field_22793, label(error ? "Error: " + shown : shown), 20, 301, error ? TEXT : MUTED, false);
        if (saving && imported != null) {
            // Bar width follows sent chunks over PNG size, capped at full because the last chunk
            // may be shorter than CHUNK.
            int bar = (int) ((panelWidth - 40) * Math.min(1F, sent * (float) ChunkTransfer.CHUNK / imported.png().length));
            g.method_25294(20, 313, 20 + bar, 315, ACCENT);
        }
        // Mouse coordinates are converted into panel space so the widgets, placed at panel
        // positions, hit-test correctly under the scale.
        super.method_25394(g, (int) ((mx - offsetX) / scale), (int) ((my - offsetY) / scale), delta);
        g.method_51448().popMatrix();
    }

    /**
     * Compact drawing uses no scale, only the centering translate, and shows the preview only on
     * the Layout page.
     */
    private void renderCompact(class_332 g, int mx, int my, float partial) {
        g.method_25294(0, 0, field_22789, field_22790, BG);
        g.method_51448().pushMatrix();
        g.method_51448().translate(offsetX, offsetY);
        g.method_51439(field_22793, label("Image Studio"), 12, 14, TEXT, false);
        if (page == Page.SOURCE) {
            g.method_51439(field_22793, label("Choose an image source"), 16, 68, MUTED, false);
            g.method_25294(16, 112, panelWidth - 88, 136, StudioTheme.INPUT);
            PortGui.outline(g, 16, 112, panelWidth - 104, 24, url.method_25370() ? TEXT : StudioTheme.BORDER);
        }
        if (page == Page.LAYOUT) {
            int aw = panelWidth - 32;
            // Preview height is whatever remains below the tabs, but at least 24 px.
            int ah = Math.max(24, panelHeight - 166);
            float aspect = displayAspect();
            pw = Math.max(1, (int) Math.min(aw, ah * aspect));
            ph = Math.max(1, (int) (pw / aspect));
            px = 16 + (aw - pw) / 2;
            py = 104 + (ah - ph) / 2;
            g.method_25294(px, py, px + pw, py + ph, StudioTheme.INPUT);
            var image = ClientImages.get(hash);
            if (image != null) {
                var m = displayMapping(image.pixels.getWidth(), image.pixels.getHeight());
                var texture = image.texture(hash, settings.rgb());
                if (texture != null)
                    g.method_70845(texture.id(),
                            px + Math.round(m.left() * pw), py + Math.round(m.top() * ph),
                            px + Math.round(m.right() * pw), py + Math.round(m.bottom() * ph),
                            texture.u(m.u0()), texture.u(m.u1()), texture.v(m.v0()), texture.v(m.v1()));
            }
            PortGui.outline(g, px - 1, py - 1, pw + 2, ph + 2, StudioTheme.BORDER);
        } else {
            // Zeroed on other pages so mouse handlers do not reuse a rectangle from the Layout
            // page.
            px = py = pw = ph = 0;
        }
        g.method_51439(field_22793, label(StudioTheme.fit((error ? "Error: " : "") + status, panelWidth - 32)),
                16, panelHeight - 52, error ? TEXT : MUTED, false);
        if (saving && imported != null) {
            g.method_25294(16, panelHeight - 40, 16 + (int) ((panelWidth - 32) * Math.min(1F,
                    sent * (float) ChunkTransfer.CHUNK / imported.png().length)), panelHeight - 38, ACCENT);
        }
        super.method_25394(g, (int) (mx - offsetX), (int) (my - offsetY), partial);
        g.method_51448().popMatrix();
    }

    /**
     * Fills the box as two overlapping rectangles, one inset 1 px on each side and one inset 1 px
     * top and bottom, so the four corner pixels stay unfilled.
     */
    static void round(class_332 g, int x, int y, int w, int h, int r, int color) {
        g.method_25294(x + 1, y, x + w - 1, y + h, color);
        g.method_25294(x, y + 1, x + w, y + h - 1, color);
    }

    private class_11909 local(class_11909 e) {
        // Undoes the render translate and scale on the event position; the third component is
        // passed through as is.
        return new class_11909((e.comp_4798() - offsetX) / scale, (e.comp_4799() - offsetY) / scale, e.comp_4800());
    }

    @Override
    public boolean method_25402(class_11909 e, boolean twice) {
        var p = local(e);
        // A drag starts only when idle, in COVER mode, inside the preview rectangle, and when
        // method_74245() returns 0; otherwise the click goes to the widgets.
        dragging = !loading && !saving && settings.fit() == ImageSettings.Fit.COVER
                && p.comp_4798() >= px && p.comp_4798() <= px + pw && p.comp_4799() >= py && p.comp_4799() <= py + ph
                && p.method_74245() == 0;
        return dragging || super.method_25402(p, twice);
    }

    @Override
    public boolean method_25403(class_11909 e, double dx, double dy) {
        if (dragging) {
            var image = ClientImages.get(hash);
            if (image != null) {
                var m = displayMapping(image.pixels.getWidth(), image.pixels.getHeight());
                // Screen delta divided by scale gives panel pixels, then by pw the share of the
                // preview, then times the UV span the share of the source; subtracting moves the
                // image with the cursor. Example: pw 388, span 0.5, 38.8 px right gives focusX -
                // 0.05, clamped to 0..1.
                settings = new ImageSettings(settings.fit(), settings.rgb(), settings.emissive(),
                        Math.clamp(settings.focusX() - (float) dx / scale / pw * (m.u1() - m.u0()), 0F, 1F),
                        Math.clamp(settings.focusY() - (float) dy / scale / ph * (m.v1() - m.v0()), 0F, 1F),
                        settings.zoom());
            }
            return true;
        }
        // Outside a drag, deltas are scaled the same way as the position so widgets see panel
        // units.
        return super.method_25403(local(e), dx / scale, dy / scale);
    }

    @Override
    public boolean method_25406(class_11909 e) {
        dragging = false;
        return super.method_25406(local(e));
    }

    @Override
    public boolean method_25401(double x, double y, double dx, double dy) {
        if (loading || saving)
            return false;
        // One scroll step of dy 1 adds 0.01 zoom, or 0.001 when method_74187() is true, against
        // 0.25 for the +/- buttons.
        zoom((float) dy * (field_22787.method_74187() ? .001F : .01F));
        return true;
    }

    @Override
    public boolean method_25404(class_11908 event) {
        // With the URL field focused the key goes to the field; otherwise a passing method_74243
        // check starts a clipboard import.
        if (event.method_74243() && !url.method_25370()) {
            load(ImageImport::clipboard, "Reading clipboard...");
            return true;
        }
        return super.method_25404(event);
    }

    @Override
    public void method_29638(List<Path> paths) {
        // Only the first dropped path is imported and the rest are ignored; an empty list does
        // nothing.
        if (!paths.isEmpty())
            load(() -> ImageImport.file(paths.getFirst()), "Reading image or decoding MP4...");
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * Left empty because method_25394 already fills the whole screen with BG before drawing the
     * panel.
     */
    @Override
    public void method_25420(class_332 g, int mouseX, int mouseY, float partial) {
    }

    @Override
    public boolean method_25422() {
        // Returns false while saving, so the key close is refused during an upload or clear.
        return !saving;
    }

    @Override
    public void method_25419() {
        // Loading does not block closing; a late import result is then dropped by the
        // current-screen check in load.
        if (!saving)
            field_22787.method_1507(null);
    }
}
