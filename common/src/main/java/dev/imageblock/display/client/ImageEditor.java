/*
 * Lets a player import an image from a file, the clipboard, a URL or a dropped file, preview it
 * against the display's block grid, change fit, crop, effects and sound, and then upload it to the
 * server. `init` picks a layout: a single panel when the window is large enough, or a compact
 * paged layout when it is small. Imports run on `ClientImages.IO` and hand their result back
 * through `minecraft.execute`. `apply` sends APPLY, or BEGIN when there is a fresh import; the
 * server's READY lets `transferTick` stream CHUNK packets, and RESULT ends the save. The `loading`
 * and `saving` flags gate every control through `refreshEnabled`, and `transferTick` must run
 * every tick for chunks, the timeout and cache requests.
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
import java.util.Map;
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

/** Studio screen for choosing, laying out and applying an image on a display. */
public final class ImageEditor extends Screen {
    private static final int BG = StudioTheme.BACKGROUND, MUTED = StudioTheme.MUTED, TEXT = StudioTheme.TEXT, ACCENT = StudioTheme.ACCENT;

    /**
     * The position and block size come from the opening packet and never change. They drive the
     * preview aspect, the grid lines and every packet sent.
     */
    private final BlockPos pos;
    private final int blocksWide;
    private final int blocksHigh;
    /**
     * Settings are replaced by a new `ImageSettings` on each change rather than mutated, so each
     * control rebuilds the object from the current fields.
     */
    private ImageSettings settings;
    /**
     * Identifies the image shown and previewed; an empty hash means there is no image, which keeps
     * Apply disabled.
     */
    private String hash;
    private String status = "Choose a source, then apply to the display";
    /**
     * Non-null only for an image imported in this session and not yet uploaded; `apply` uses it to
     * choose a full upload over a settings-only save.
     */
    private ImageFiles.Image imported;
    private boolean loading, saving, ready, dragging, clearArmed, error, audioEnabled;
    private AudioSettings audioSettings;
    private boolean videoControls;
    /**
     * A new random id is made on each apply, so a READY left over from an earlier transfer is
     * ignored.
     */
    private UUID transfer = Wire.NONE;
    /**
     * Counts the chunks sent so far and also serves as the index of the next chunk.
     */
    private int sent;
    /**
     * Time of the last progress; `transferTick` gives up once 65 seconds pass without any.
     */
    private long started;
    /**
     * Map panel coordinates to screen coordinates for drawing and for mouse events.
     */
    private float scale = 1.0F, offsetX, offsetY;
    private int panelWidth = 720;
    private static final int PANEL_HEIGHT = 354;
    private EditBox url;
    private Button apply, close, clear;
    private final List<Button> controls = new ArrayList<>();
    private final List<Map.Entry<String, Runnable>> studioActions = new ArrayList<>();
    /**
     * The preview rectangle in panel coordinates, recomputed on every frame; mouse hit tests and
     * drag panning use the values from the last frame.
     */
    private int px, py, pw, ph;

    private enum Page { SOURCE, LAYOUT, EFFECTS }
    private Page page = Page.SOURCE;
    private boolean compact; private int panelHeight = PANEL_HEIGHT;

    public ImageEditor(Wire open) {
        super(label("Image Studio"));
        // The packet's index carries the sound flag, where 1 means sound is on.
        pos = open.pos(); blocksWide = open.width(); blocksHigh = open.height(); settings = open.settings(); hash = open.text(); audioEnabled = open.index() == 1; audioSettings = open.audioSettings();
    }

    public BlockPos position() { return pos; }
    /**
     * Width over height in blocks, so a 3 x 2 display gives 1.5.
     */
    public float displayAspect() { return blocksWide / (float) blocksHigh; }
    public ImageSettings.Mapping displayMapping(int imageWidth, int imageHeight) { return settings.mapping(imageWidth, imageHeight, blocksWide, blocksHigh); }
    /** Adds an extra action button to the studio header. */
    public Button addStudioAction(String text, Runnable action) { studioActions.add(Map.entry(text, action)); return studioAction(text, action); }
    /**
     * The header slot moves with the layout, and the button starts disabled whenever an import or
     * save is running.
     */
    private Button studioAction(String text, Runnable action) { Button b = button(compact ? panelWidth - 196 : 314, 6, 108, text, action, false); b.active = !loading && !saving; return b; }

    public static Component label(String text) { return Component.literal(text); }

    @Override
    protected void init() {
        // `init` also runs from `rebuildWidgets` and creates a new URL box, so the typed text is
        // carried over and the control list is cleared before it is filled again.
        String oldUrl = url == null ? "" : url.getValue(); controls.clear();
        // A window narrower than 600 or shorter than 370 switches to the paged layout.
        compact = width < 600 || height < 370; if (compact) { initCompact(oldUrl); return; }
        // For an 800 x 400 window, `panelWidth` is clamp(776) = 776 and `scale` is min(1, 784/776,
        // 384/354) = 1.
        panelHeight = PANEL_HEIGHT; panelWidth = Math.clamp(width - 24, 560, 780);
        scale = Math.min(1F, Math.min((width - 16F) / panelWidth, (height - 16F) / PANEL_HEIGHT));
        // Centres the panel; `local` and the render transform both depend on these offsets.
        offsetX = (width - panelWidth * scale) / 2F; offsetY = (height - PANEL_HEIGHT * scale) / 2F;
        button(208, 6, 100, "Settings", () -> minecraft.gui.setScreen(new DisplaySettingsScreen(this)), false);
        button(20, 76, 72, "Files", () -> load(ImageImport::choose, "Opening file explorer..."), false);
        button(98, 76, 82, "Clipboard", () -> load(ImageImport::clipboard, "Reading clipboard..."), false);
        url = addRenderableWidget(new EditBox(font, 26, 119, 98, 12, label("Image URL"))); url.setBordered(false); url.setMaxLength(2048);
        url.setValue(oldUrl); url.setHint(label("https://image...")); url.setTextShadow(false); url.setTextColor(TEXT);
        button(136, 112, 44, "Load", () -> load(() -> ImageImport.url(url.getValue()), "Downloading image..."), false);
        // Uses the first three `Fit` values, and the switch names each one. Each button rebuilds
        // the widgets so that the selected highlight follows the choice.
        for (int i = 0; i < 3; i++) {
            ImageSettings.Fit fit = ImageSettings.Fit.values()[i];
            String name = switch (fit) { case CONTAIN -> "Fit"; case COVER -> "Crop"; case STRETCH -> "Stretch"; };
            button(20 + i * 54, 170, 50, name, () -> { settings = new ImageSettings(fit, settings.rgb(), settings.emissive(), settings.focusX(), settings.focusY(), settings.zoom()); rebuildWidgets(); }, settings.fit() == fit);
        }
        button(20, 215, 160, "RGB subpixels  " + (settings.rgb() ? "ON" : "OFF"), () -> { settings = new ImageSettings(settings.fit(), !settings.rgb(), settings.emissive(), settings.focusX(), settings.focusY(), settings.zoom()); rebuildWidgets(); }, settings.rgb());
        button(20, 247, 160, "Emissive   " + (settings.emissive() ? "ON" : "OFF"), () -> { settings = new ImageSettings(settings.fit(), settings.rgb(), !settings.emissive(), settings.focusX(), settings.focusY(), settings.zoom()); rebuildWidgets(); }, settings.emissive());
        // The sound buttons appear only when the cached media has video; `transferTick` rebuilds
        // if that changes once the media arrives.
        var media = ClientImages.get(hash); videoControls = media != null && media.video != null;
        if (videoControls) {
            button(20, 275, 104, "Sound  " + (audioEnabled ? "ON" : "OFF"), () -> { audioEnabled = !audioEnabled; rebuildWidgets(); }, audioEnabled);
            button(128, 275, 52, "Audio...", () -> minecraft.gui.setScreen(new DisplayAudioScreen(this, audioSettings)), false);
        }
        // Zoom steps by 0.25 and only takes effect in Crop mode. Reset centres the focus and sets
        // zoom to 1, with no rebuild needed because the preview and its label are drawn fresh each
        // frame.
        button(panelWidth - 96, 46, 24, "-", () -> zoom(-.25F), false); button(panelWidth - 66, 46, 24, "+", () -> zoom(.25F), false); button(panelWidth - 146, 46, 44, "Reset", () -> settings = new ImageSettings(settings.fit(), settings.rgb(), settings.emissive(), .5F, .5F, 1F), false);
        // Clearing takes two clicks: the first arms the button and relabels it, and the second
        // sends CLEAR. `receive` reads `clearArmed` to tell a successful clear from a successful
        // apply.
        clear = button(20, 317, 92, "Clear display", () -> { if (!clearArmed) { clearArmed = true; clear.setMessage(label("Confirm clear")); status = "Click Confirm clear to remove the displayed image"; return; } saving = true; started = System.currentTimeMillis(); status = "Clearing display..."; send(Wire.Op.CLEAR); }, false);
        close = button(panelWidth - 202, 317, 80, "Cancel", this::onClose, false); apply = button(panelWidth - 116, 317, 96, "Apply image", this::apply, true);
        // Rebuilding drops every widget, so registered header actions are added again, and the
        // enabled states are reapplied to the new buttons.
        studioActions.forEach(a -> studioAction(a.getKey(), a.getValue())); refreshEnabled();
    }

    private void initCompact(String oldUrl) {
        // The compact layout never scales; it shrinks the panel to fit the window less a 16-pixel
        // margin.
        panelWidth = Math.min(width - 16, 780); panelHeight = Math.min(height - 16, PANEL_HEIGHT); scale = 1; offsetX = (width - panelWidth) / 2F; offsetY = (height - panelHeight) / 2F;
        button(panelWidth - 80, 6, 64, "Settings", () -> minecraft.gui.setScreen(new DisplaySettingsScreen(this)), false);
        // Three columns share the width after two 16-pixel margins and two 8-pixel gaps; a
        // 500-wide panel gives 150 per column.
        int w = (panelWidth - 48) / 3;
        // Tab labels come from the enum name, so SOURCE becomes "Source".
        for (Page value : Page.values()) button(16 + value.ordinal() * (w + 8), 40, w, value.name().charAt(0) + value.name().substring(1).toLowerCase(Locale.ROOT), () -> { page = value; rebuildWidgets(); }, page == value);
        // The URL box is always created, because `refreshEnabled` and `keyPressed` use it, but it
        // is added to the screen only on the Source page.
        url = new EditBox(font, 22, 119, panelWidth - 120, 12, label("Image URL")); url.setBordered(false); url.setMaxLength(2048); url.setValue(oldUrl); url.setHint(label("https://...")); url.setTextShadow(false); url.setTextColor(TEXT);
        var media = ClientImages.get(hash); videoControls = media != null && media.video != null;
        if (page == Page.SOURCE) {
            button(16, 80, 80, "Files", () -> load(ImageImport::choose, "Opening file explorer..."), false);
            button(104, 80, 92, "Clipboard", () -> load(ImageImport::clipboard, "Reading clipboard..."), false);
            addRenderableWidget(url); button(panelWidth - 80, 112, 64, "Load", () -> load(() -> ImageImport.url(url.getValue()), "Downloading image..."), false);
        } else if (page == Page.LAYOUT) {
            for (int i = 0; i < 3; i++) { var fit = ImageSettings.Fit.values()[i]; String name = switch (fit) { case CONTAIN -> "Fit"; case COVER -> "Crop"; case STRETCH -> "Stretch"; }; button(16 + i * (w + 8), 74, w, name, () -> { settings = new ImageSettings(fit, settings.rgb(), settings.emissive(), settings.focusX(), settings.focusY(), settings.zoom()); rebuildWidgets(); }, settings.fit() == fit); }
        } else { button(16, 78, panelWidth - 32, "RGB subpixels  " + (settings.rgb() ? "ON" : "OFF"), () -> { settings = new ImageSettings(settings.fit(), !settings.rgb(), settings.emissive(), settings.focusX(), settings.focusY(), settings.zoom()); rebuildWidgets(); }, settings.rgb()); button(16, 108, panelWidth - 32, "Emissive   " + (settings.emissive() ? "ON" : "OFF"), () -> { settings = new ImageSettings(settings.fit(), settings.rgb(), !settings.emissive(), settings.focusX(), settings.focusY(), settings.zoom()); rebuildWidgets(); }, settings.emissive()); if (videoControls) { button(16, 138, panelWidth - 120, "Sound  " + (audioEnabled ? "ON" : "OFF"), () -> { audioEnabled = !audioEnabled; rebuildWidgets(); }, audioEnabled); button(panelWidth - 96, 138, 80, "Audio...", () -> minecraft.gui.setScreen(new DisplayAudioScreen(this, audioSettings)), false); } }
        // The footer holds three equal buttons placed in the same columns as the tabs.
        int footer = panelHeight - 28, bw = (panelWidth - 48) / 3; clear = button(16, footer, bw, "Clear", () -> { if (!clearArmed) { clearArmed = true; clear.setMessage(label("Confirm clear")); status = "Click Confirm clear to remove the image"; return; } saving = true; started = System.currentTimeMillis(); status = "Clearing display..."; send(Wire.Op.CLEAR); }, false); close = button(24 + bw, footer, bw, "Cancel", this::onClose, false); apply = button(32 + 2 * bw, footer, bw, "Apply image", this::apply, true); studioActions.forEach(a -> studioAction(a.getKey(), a.getValue())); refreshEnabled();
    }

    private Button button(int x, int y, int w, String text, Runnable action, boolean selected) {
        // The role is chosen from the label text, so any label starting with "Clear" is drawn as
        // destructive.
        StudioTheme.Role role = text.equals("Apply image") ? StudioTheme.Role.PRIMARY : text.startsWith("Clear") ? StudioTheme.Role.DESTRUCTIVE : selected ? StudioTheme.Role.SELECTED : StudioTheme.Role.NORMAL;
        Button b = addRenderableWidget(StudioTheme.button(x, y, w, 24, text, action, role)); controls.add(b); return b;
    }
    /**
     * Cancel stays usable while an image loads but not while saving, and Apply also needs a
     * non-empty hash.
     */
    private void refreshEnabled() { controls.forEach(b -> b.active = !loading && !saving); url.setEditable(!loading && !saving); apply.active = !loading && !saving && !hash.isEmpty(); clear.active = !loading && !saving; close.active = !saving; }

    /** Loads a source off-thread, then returns the decoded image and action state to the client thread. */
    private void load(Callable<ImageFiles.Image> source, String progress) {
        // Ignores a new request while an import or save is running, so only one result can land at
        // a time.
        if (loading || saving) return;
        loading = true; error = false; status = progress; refreshEnabled();
        try { ClientImages.IO.execute(() -> {
            try {
                ImageFiles.Image image = source.call();
                // The result is dropped if the player has already left this screen. A null image
                // means the file picker was cancelled. As a worked example, a 51,200-byte PNG
                // shows "50 KiB", and 36 frames show "Loop 3.0s".
                minecraft.execute(() -> { if (minecraft.gui.screen() != this) return; loading = false; if (image != null) { imported = image; hash = image.hash(); ClientImages.put(image); status = image.pixels().getWidth() + " x " + image.pixels().getHeight() + "  |  " + String.format(Locale.ROOT, "%.0f KiB", image.png().length / 1024D) + "  |  " + (image.animated() ? String.format(Locale.ROOT, "Loop %.1fs / 12fps / %s", image.video().frameCount() / 12D, image.video().hasAudio() ? "audio available" : "silent") : "Ready to apply"); } else status = "File selection cancelled"; rebuildWidgets(); });
            } catch (Exception e) { minecraft.execute(() -> { if (minecraft.gui.screen() != this) return; loading = false; error = true; status = e.getMessage() == null ? "Image import failed" : e.getMessage(); refreshEnabled(); }); }
        }); } catch (RejectedExecutionException e) { loading = false; error = true; status = "Image importer is busy"; refreshEnabled(); }
    }

    private void apply() {
        if (loading || saving || hash.isEmpty()) return;
        // Resets the upload counters and timer and disarms a pending clear, so the RESULT for this
        // apply is read as an apply and not a clear.
        saving = true; error = false; clearArmed = false; started = System.currentTimeMillis(); sent = 0; ready = false; transfer = UUID.randomUUID();
        // With no fresh import, only settings are saved. Otherwise BEGIN announces the PNG length
        // and chunks wait for the server's READY.
        if (imported == null) { status = "Saving display settings..."; send(Wire.Op.APPLY); } else { status = "Preparing upload..."; ClientLoaderBridge.send(new Wire(Wire.Op.BEGIN, pos, transfer, "", imported.png().length, audioEnabled ? 1 : 0, blocksWide, blocksHigh, settings, audioSettings, new byte[0])); }
        refreshEnabled();
    }
    /**
     * Settings-only packets carry no transfer id and an empty payload.
     */
    private void send(Wire.Op op) { ClientLoaderBridge.send(new Wire(op, pos, Wire.NONE, "", 0, audioEnabled ? 1 : 0, blocksWide, blocksHigh, settings, audioSettings, new byte[0])); }

    /** Replaces the audio settings sent with the next apply or clear. */
    public void audioSettings(AudioSettings settings) { audioSettings = Objects.requireNonNull(settings); }

    /** Handles the server's READY and RESULT replies for the current transfer. */
    public void receive(Wire packet) {
        // READY counts only while saving and only for the current transfer id; it also restarts
        // the stall timer.
        if (packet.op() == Wire.Op.READY && saving && packet.transfer().equals(transfer)) { ready = true; started = System.currentTimeMillis(); return; }
        // RESULT ends any save. An index of 1 marks success; a successful clear also forgets the
        // hash, and any success drops the pending import so the next apply saves settings only.
        if (packet.op() == Wire.Op.RESULT) { saving = false; ready = false; status = packet.text(); error = packet.index() != 1; if (!error) { if (clearArmed) { hash = ""; imported = null; clearArmed = false; } else imported = null; } rebuildWidgets(); }
    }

    /** Times out stalled transfers and sends up to two chunks per tick once the server is ready. */
    public void transferTick() {
        // Gives up when 65 seconds pass without progress. Each sent chunk and each READY resets
        // the timer.
        if (saving && System.currentTimeMillis() - started > 65_000L) { saving = false; ready = false; error = true; status = "Upload stalled; reopen the editor to check the display"; refreshEnabled(); }
        if (ready && saving && imported != null) {
            byte[] bytes = imported.png();
            // Sends at most two chunks per call, and the long multiplication keeps the offset from
            // overflowing. A PNG of 2.5 chunks goes out as two full chunks in one tick and a half
            // chunk in the next.
            for (int i = 0; i < 2 && sent * (long) ChunkTransfer.CHUNK < bytes.length; i++) {
                int offset = sent * ChunkTransfer.CHUNK; int end = (int) Math.min(bytes.length, offset + (long) ChunkTransfer.CHUNK);
                ClientLoaderBridge.send(new Wire(Wire.Op.CHUNK, pos, transfer, "", 0, sent++, blocksWide, blocksHigh, settings, Arrays.copyOfRange(bytes, offset, end)));
                started = System.currentTimeMillis();
            }
            // Reports the percentage of bytes sent. After the last chunk, `ready` is cleared so
            // nothing more is sent while the screen waits for RESULT.
            long uploaded = Math.min(bytes.length, sent * (long) ChunkTransfer.CHUNK); status = uploaded == bytes.length ? "Validating and saving image..." : "Uploading image  " + uploaded * 100 / bytes.length + "%"; if (uploaded == bytes.length) ready = false;
        }
        // Asks the server for an image whose hash is known but not cached, and repeats the request
        // each tick until it arrives.
        if (!hash.isEmpty() && ClientImages.get(hash) == null) ClientImages.request(pos, hash);
        var media = ClientImages.get(hash); if ((media != null && media.video != null) != videoControls) rebuildWidgets();
    }

    /**
     * Zoom applies only in Crop mode and never drops below 1.
     */
    private void zoom(float delta) { if (settings.fit() != ImageSettings.Fit.COVER) return; settings = new ImageSettings(settings.fit(), settings.rgb(), settings.emissive(), settings.focusX(), settings.focusY(), Math.max(settings.zoom() + delta, 1F)); }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        if (compact) { renderCompact(g, mx, my, delta); return; }
        // Everything after the translate and scale is drawn in panel coordinates.
        g.fill(0, 0, width, height, BG); g.pose().pushMatrix(); g.pose().translate(offsetX, offsetY); g.pose().scale(scale, scale); StudioTheme.card(g, 0, 0, panelWidth, PANEL_HEIGHT);
        g.text(font, label("IMAGE STUDIO"), 20, 14, TEXT, false); g.text(font, label(blocksWide + " x " + blocksHigh + " DISPLAY"), panelWidth - 130, 14, ACCENT, false);
        g.fill(20, 112, 130, 136, StudioTheme.INPUT); g.outline(20, 112, 110, 24, url.isFocused() ? TEXT : StudioTheme.BORDER);
        g.text(font, label("SOURCE"), 20, 57, MUTED, false); g.text(font, label("LAYOUT"), 20, 151, MUTED, false); g.text(font, label("DISPLAY EFFECTS"), 20, 198, MUTED, false);
        // Physical-aspect preview: mismatched imports are either optically letterboxed (Fit) or cropped (Crop).
        g.text(font, label("PREVIEW"), 208, 54, MUTED, false);
        g.text(font, label(StudioTheme.fit(settings.fit() == ImageSettings.Fit.COVER ? String.format(Locale.ROOT, "Crop %.2fx", settings.zoom()) : settings.fit() == ImageSettings.Fit.CONTAIN ? "Original ratio" : "Fill display", panelWidth - 440)), 286, 54, MUTED, false);
        // Fits the display's aspect inside the preview area. With `panelWidth` 720 and a 3 x 2
        // display: aw = 490, ah = 194, pw = min(490, 291) = 291, ph = 194, px = 307, py = 83.
        int ax = 208, ay = 83, aw = panelWidth - 230, ah = 194; float aspect = displayAspect(); pw = Math.max(1, (int)Math.min(aw, ah * aspect)); ph = Math.max(1, (int)(pw / aspect)); px = ax + (aw - pw) / 2; py = ay + (ah - ph) / 2;
        g.fill(px, py, px + pw, py + ph, StudioTheme.INPUT);
        // The mapping gives the image rectangle as fractions of the display and the visible
        // texture span, which are then scaled to the preview rectangle.
        var image = ClientImages.get(hash); if (image != null) { var m = displayMapping(image.pixels.getWidth(), image.pixels.getHeight()); int x=px+Math.round(m.left()*pw),y=py+Math.round(m.top()*ph); var texture=image.texture(hash, settings.rgb()); if (texture != null) g.blit(texture.id(), x,y,x+Math.round((m.right()-m.left())*pw),y+Math.round((m.bottom()-m.top())*ph), texture.u(m.u0()), texture.u(m.u1()), texture.v(m.v0()), texture.v(m.v1())); }
        else { Component t=label(hash.isEmpty() ? "Your image, in your world" : "Loading saved image..."); g.text(font,t,px+(pw-font.width(t))/2,py+ph/2-4,MUTED,false); }
        // Draws one line at each block boundary, so a 3-block-wide display gets two vertical
        // lines.
        g.outline(px - 1, py - 1, pw + 2, ph + 2, StudioTheme.BORDER); for (int i = 1; i < blocksWide; i++) { int x=px+pw*i/blocksWide; g.fill(x,py,x+1,py+ph,StudioTheme.BORDER); } for (int i = 1; i < blocksHigh; i++) { int y=py+ph*i/blocksHigh; g.fill(px,y,px+pw,y+1,StudioTheme.BORDER); }
        g.text(font, label(StudioTheme.fit(settings.fit() == ImageSettings.Fit.COVER ? "Drag: pan / Scroll: zoom / Shift: fine" : "Fit: original ratio / Crop: fill", panelWidth - 230)), 208, 285, MUTED, false);
        String shown = StudioTheme.fit(status, panelWidth - 40); g.text(font, label(error ? "Error: " + shown : shown), 20, 301, error ? TEXT : MUTED, false);
        // The progress bar is based on the number of chunks sent, capped at full width.
        if (saving && imported != null) { int bar=(int)((panelWidth-40)*Math.min(1F,sent*(float)ChunkTransfer.CHUNK/imported.png().length)); g.fill(20,313,20+bar,315,ACCENT); }
        // Mouse coordinates are moved into panel space so that widgets placed in panel coordinates
        // react correctly.
        super.extractRenderState(g, (int) ((mx - offsetX) / scale), (int) ((my - offsetY) / scale), delta); g.pose().popMatrix();
    }
    private void renderCompact(GuiGraphicsExtractor g, int mx, int my, float partial) {
        g.fill(0, 0, width, height, BG); g.pose().pushMatrix(); g.pose().translate(offsetX, offsetY); g.text(font, label("Image Studio"), 12, 14, TEXT, false);
        if (page == Page.SOURCE) { g.text(font, label("Choose an image source"), 16, 68, MUTED, false); g.fill(16,112,panelWidth-88,136,StudioTheme.INPUT); g.outline(16,112,panelWidth-104,24,url.isFocused()?TEXT:StudioTheme.BORDER); }
        // The preview exists only on the Layout page; on other pages the preview rectangle is
        // zeroed.
        if (page == Page.LAYOUT) { int aw=panelWidth-32, ah=Math.max(24,panelHeight-166); float aspect=displayAspect(); pw=Math.max(1,(int)Math.min(aw,ah*aspect)); ph=Math.max(1,(int)(pw/aspect)); px=16+(aw-pw)/2; py=104+(ah-ph)/2; g.fill(px,py,px+pw,py+ph,StudioTheme.INPUT); var image=ClientImages.get(hash); if(image!=null){var m=displayMapping(image.pixels.getWidth(), image.pixels.getHeight()); var texture=image.texture(hash,settings.rgb()); if(texture!=null) g.blit(texture.id(),px+Math.round(m.left()*pw),py+Math.round(m.top()*ph),px+Math.round(m.right()*pw),py+Math.round(m.bottom()*ph),texture.u(m.u0()),texture.u(m.u1()),texture.v(m.v0()),texture.v(m.v1()));} g.outline(px-1,py-1,pw+2,ph+2,StudioTheme.BORDER); } else px=py=pw=ph=0;
        // The compact status line and progress bar sit above the footer buttons and use the same
        // progress calculation as the full layout.
        g.text(font, label(StudioTheme.fit((error?"Error: ":"")+status, panelWidth-32)), 16,panelHeight-52,error?TEXT:MUTED,false); if(saving&&imported!=null) g.fill(16,panelHeight-40,16+(int)((panelWidth-32)*Math.min(1F,sent*(float)ChunkTransfer.CHUNK/imported.png().length)),panelHeight-38,ACCENT); super.extractRenderState(g,(int)(mx-offsetX),(int)(my-offsetY),partial); g.pose().popMatrix();
    }
    /**
     * Fills two overlapping rectangles so that only the four corner pixels are left unfilled.
     */
    static void round(GuiGraphicsExtractor g, int x, int y, int w, int h, int r, int color) {
        g.fill(x + 1, y, x + w - 1, y + h, color);
        g.fill(x, y + 1, x + w, y + h - 1, color);
    }

    /**
     * Reverses the panel translate and scale so that click positions match widget coordinates.
     */
    private MouseButtonEvent local(MouseButtonEvent e) { return new MouseButtonEvent((e.x()-offsetX)/scale, (e.y()-offsetY)/scale, e.buttonInfo()); }
    /**
     * A drag starts only in Crop mode, inside the preview, with button 1, and while idle; it then
     * consumes the click.
     */
    @Override public boolean mouseClicked(MouseButtonEvent e, boolean repeat) { var p=local(e); dragging=!loading&&!saving&&settings.fit()==ImageSettings.Fit.COVER&&p.x()>=px&&p.x()<=px+pw&&p.y()>=py&&p.y()<=py+ph&&p.button()==1; return dragging || super.mouseClicked(p,repeat); }
    /**
     * Converts the mouse delta into a fraction of the preview and then into the visible texture
     * span. Dragging 50 pixels right with pw 291 and a u span of 0.5 lowers `focusX` by about
     * 0.086, clamped to the range 0 to 1.
     */
    @Override public boolean mouseDragged(MouseButtonEvent e, double deltaX, double deltaY) { if(dragging){ var image=ClientImages.get(hash); if(image!=null){var m=displayMapping(image.pixels.getWidth(), image.pixels.getHeight()); settings=new ImageSettings(settings.fit(),settings.rgb(),settings.emissive(),Math.clamp(settings.focusX()-(float)deltaX/scale/pw*(m.u1()-m.u0()),0F,1F),Math.clamp(settings.focusY()-(float)deltaY/scale/ph*(m.v1()-m.v0()),0F,1F),settings.zoom());} return true;} return super.mouseDragged(local(e),deltaX/scale,deltaY/scale); }
    @Override public boolean mouseReleased(MouseButtonEvent e) { dragging=false; return super.mouseReleased(local(e)); }
    /**
     * One scroll notch changes zoom by 0.01, or 0.001 with Shift held; zoom only has an effect in
     * Crop mode.
     */
    public boolean mouseScrolled(double x, double y, double deltaX, double deltaY) { if(loading||saving)return false; zoom((float)deltaY*(minecraft.hasShiftDown()?.001F:.01F)); return true; }
    /**
     * A paste while the URL box is not focused imports from the clipboard instead.
     */
    @Override public boolean keyPressed(KeyEvent input) { if(input.isPaste()&&!url.isFocused()){load(ImageImport::clipboard,"Reading clipboard...");return true;} return super.keyPressed(input); }
    /**
     * Only the first dropped file is read.
     */
    public void onFilesDrop(List<Path> paths) { if(!paths.isEmpty()) load(()->ImageImport.file(paths.getFirst()),"Reading image or decoding MP4..."); }

    @Override public boolean isPauseScreen() { return false; }
    @Override public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {}
    /**
     * Escape and Cancel are both blocked while a save is in flight, so the screen stays open to
     * receive RESULT.
     */
    @Override public boolean shouldCloseOnEsc() { return !saving; }
    @Override public void onClose() { if (!saving) minecraft.gui.setScreen(null); }
}
