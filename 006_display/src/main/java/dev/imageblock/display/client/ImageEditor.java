/*
 * Provides the client-side editor screen for one block-grid image display: the user picks an image
 * from a file, the clipboard, a URL or a drop; adjusts fit, crop focus, zoom and effects against a
 * live preview; and then sends the result to the server. Imports run on the ClientImages.IO
 * executor and report back on the client thread. Applying either sends the new settings alone or
 * opens a transfer (BEGIN), waits for a matching READY reply, then streams chunks from
 * transferTick until a RESULT packet ends the save. Two layouts share this state: a scaled single
 * panel for large windows, and a compact one split into Source, Layout and Effects pages.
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

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

public final class ImageEditor extends Screen {
	private static final int BG = StudioTheme.BACKGROUND, MUTED = StudioTheme.MUTED, TEXT = StudioTheme.TEXT, ACCENT = StudioTheme.ACCENT;
	private final BlockPos pos;
	private final int blocksWide, blocksHigh;
	private ImageSettings settings;
	/**
	 * An empty hash means the display has no image. Apply stays disabled then, and the preview
	 * shows placeholder text.
	 */
	private String hash, status = "Choose a source, then apply to the display";
	private ImageFiles.Image imported;
	/**
	 * loading covers an import in progress and saving covers a server round trip. Either one
	 * disables the controls, and saving also blocks closing the screen. clearArmed records the
	 * first click of the two-click clear, and error switches the status line to its error form.
	 */
	private boolean loading, saving, ready, dragging, clearArmed, error;
	private boolean audioEnabled;
	private AudioSettings audioSettings;
	private boolean videoControls;
	/**
	 * Random id of the current upload. READY packets count only when they carry this id.
	 */
	private UUID transfer = Wire.NONE;
	/**
	 * Index of the next chunk to send, which is also the number of chunks already sent.
	 */
	private int sent;
	/**
	 * Time of the last progress (start, READY or a sent chunk). transferTick gives up once 65
	 * seconds pass without any.
	 */
	private long started;
	/**
	 * Panel transform used by render and the mouse handlers. The scale never goes above 1, and the
	 * offsets centre the panel in the window.
	 */
	private float scale = 1f, offsetX, offsetY;

	private int panelWidth = 720;
	private static final int PANEL_HEIGHT = 354;
	private EditBox url;
	private Button apply, close, clear;
	private final List<Button> controls = new ArrayList<>();
	/**
	 * Preview rectangle in panel coordinates, recomputed on every frame by render. Mouse dragging
	 * reads it to hit-test and to turn pixel motion into focus changes.
	 */
	private int px, py, pw, ph;
	private enum Page { SOURCE, LAYOUT, EFFECTS }
	private Page page = Page.SOURCE;
	private boolean compact;
	private int panelHeight = PANEL_HEIGHT;

	/**
	 * Sets up the screen from the server's open packet: its text is the current image hash, and
	 * index 1 means sound is on.
	 */
	public ImageEditor(Wire open) {
		super(label("Image Studio"));
		pos = open.pos(); blocksWide = open.width(); blocksHigh = open.height();
		settings = open.settings(); hash = open.text();
		audioEnabled = open.index() == 1; audioSettings = open.audioSettings();
	}
	public BlockPos position() { return pos; }
	/**
	 * Width-to-height ratio in blocks, so a 4 x 2 display gives 2.0. The preview boxes use it for
	 * their size.
	 */
	public float displayAspect() { return (float) blocksWide / blocksHigh; }
	public ImageSettings.Mapping displayMapping(int width, int height) { return settings.mapping(width, height, blocksWide, blocksHigh); }
	/**
	 * Adds a header button beside Settings, placed by the active layout. It starts disabled while
	 * a load or save is running, and it is tracked in controls like any other button.
	 */
	public Button addStudioAction(String label, Runnable action) { Button b = button(compact?panelWidth-196:314, 6, 108, label, action, false); b.active = !loading && !saving; return b; }
	public static Component label(String value) { return Component.literal(value); }

	@Override protected void init() {
		// init runs again on every rebuildWidgets, so the typed URL is carried over from the old
		// edit box before the widgets are recreated.
		String oldUrl = url == null ? "" : url.getValue();
		controls.clear();
		// Windows narrower than 600 or shorter than 370 use the paged compact layout instead of
		// the single panel.
		compact = width < 600 || height < 370;
		if (compact) { initCompact(oldUrl); return; }
		panelHeight = PANEL_HEIGHT;
		// The panel width follows the window between 560 and 780. The scale below only shrinks the
		// panel when it would not fit inside an 8-pixel margin.
		panelWidth = Math.clamp(width - 24, 560, 780);
		scale = Math.min(1f, Math.min((width - 16f) / panelWidth, (height - 16f) / PANEL_HEIGHT));
		offsetX = (width - panelWidth * scale) / 2f;
		offsetY = (height - PANEL_HEIGHT * scale) / 2f;
		button(208, 6, 100, "Settings", () -> minecraft.setScreen(new DisplaySettingsScreen(this)), false);

		button(20, 76, 72, "Files", () -> load(ImageImport::choose, "Opening file explorer..."), false);
		button(98, 76, 82, "Clipboard", () -> load(ImageImport::clipboard, "Reading clipboard..."), false);
		url = addRenderableWidget(new EditBox(font, 26, 119, 98, 12, label("Image URL")));
		url.setBordered(false); url.setMaxLength(2048); url.setValue(oldUrl); url.setHint(label("https://image..."));
		url.setTextColor(TEXT);
		button(136, 112, 44, "Load", () -> load(() -> ImageImport.url(url.getValue()), "Downloading image..."), false);

		// One button for each of the first three Fit values. The one matching the current setting
		// is drawn as selected.
		for (int i = 0; i < 3; i++) {
			ImageSettings.Fit fit = ImageSettings.Fit.values()[i];
			String name = switch (fit) { case CONTAIN -> "Fit"; case COVER -> "Crop"; case STRETCH -> "Stretch"; };
			button(20 + i * 54, 170, 50, name, () -> {
				// ImageSettings is replaced rather than changed, and rebuildWidgets redraws the
				// buttons so their selected state and labels match.
				settings = new ImageSettings(fit, settings.rgb(), settings.emissive(), settings.focusX(), settings.focusY(), settings.zoom());
				rebuildWidgets();
			}, settings.fit() == fit);
		}
		button(20, 215, 160, "RGB subpixels  " + (settings.rgb() ? "ON" : "OFF"), () -> {
			settings = new ImageSettings(settings.fit(), !settings.rgb(), settings.emissive(), settings.focusX(), settings.focusY(), settings.zoom());
			rebuildWidgets();
		}, settings.rgb());
		button(20, 247, 160, "Emissive   " + (settings.emissive() ? "ON" : "OFF"), () -> {
			settings = new ImageSettings(settings.fit(), settings.rgb(), !settings.emissive(), settings.focusX(), settings.focusY(), settings.zoom());
			rebuildWidgets();
		}, settings.emissive());
		// The Sound and Audio buttons appear only when the cached media for the hash has video.
		// transferTick rebuilds the screen if that changes later.
		ClientImages.Entry media = ClientImages.get(hash);
		videoControls = media != null && media.video != null;
		if (videoControls) {
			button(20, 275, 104, "Sound  " + (audioEnabled ? "ON" : "OFF"), () -> {
				audioEnabled = !audioEnabled; rebuildWidgets();
			}, audioEnabled);
			button(128, 275, 52, "Audio...", () -> minecraft.setScreen(new DisplayAudioScreen(this, audioSettings)), false);
		}

		// These buttons and the scroll wheel go through zoom, which does nothing unless the fit is
		// Crop.
		button(panelWidth - 96, 46, 24, "-", () -> zoom(-0.25f), false);
		button(panelWidth - 66, 46, 24, "+", () -> zoom(0.25f), false);
		// Puts the crop focus back at the centre (0.5, 0.5) with zoom 1.
		button(panelWidth - 146, 46, 44, "Reset", () -> settings = new ImageSettings(settings.fit(), settings.rgb(), settings.emissive(), 0.5f, 0.5f, 1f), false);

		// The first click only arms the clear and relabels the button. The second sends CLEAR, and
		// receive drops the local hash once a successful RESULT arrives.
		clear = button(20, 317, 92, "Clear display", () -> {
			if (!clearArmed) { clearArmed = true; clear.setMessage(label("Confirm clear")); status = "Click Confirm clear to remove the displayed image"; return; }
			saving = true; started = System.currentTimeMillis(); status = "Clearing display..."; send(Wire.Op.CLEAR);
		}, false);
		// Cancel is also built through button, so it joins controls, and refreshEnabled then sets
		// its own state after the loop.
		close = button(panelWidth - 202, 317, 80, "Cancel", this::onClose, false);
		apply = button(panelWidth - 116, 317, 96, "Apply image", this::apply, true);
		// Called last because it needs url, apply, clear and close, which are all assigned above.
		refreshEnabled();
	}
	/**
	 * Compact layout with no scaling: the panel fills the window minus 8 pixels on each side,
	 * capped at 780 x 354. Only the widgets of the current page are added.
	 */
	private void initCompact(String oldUrl) {
		panelWidth = Math.min(width - 16, 780);
		panelHeight = Math.min(height - 16, PANEL_HEIGHT);
		scale = 1f; offsetX = (width - panelWidth) / 2f; offsetY = (height - panelHeight) / 2f;
		button(panelWidth - 80, 6, 64, "Settings", () -> minecraft.setScreen(new DisplaySettingsScreen(this)), false);
		// Three equal columns with 16-pixel margins and 8-pixel gaps. For example, a 400-pixel
		// panel gives columns of (400 - 48) / 3 = 117.
		int w = (panelWidth - 48) / 3;
		// Tab labels come from the enum names in title case, such as SOURCE becoming "Source".
		for (Page value : Page.values()) button(16 + value.ordinal() * (w + 8), 40, w, value.name().charAt(0) + value.name().substring(1).toLowerCase(Locale.ROOT), () -> { page = value; rebuildWidgets(); }, page == value);
		// The edit box is always created, because refreshEnabled and keyPressed use it on every
		// page, but it is only added as a widget on the Source page.
		url = new EditBox(font, 22, 119, panelWidth - 120, 12, label("Image URL"));
		url.setBordered(false); url.setMaxLength(2048); url.setValue(oldUrl); url.setHint(label("https://..."));
		url.setTextColor(TEXT);
		ClientImages.Entry media = ClientImages.get(hash);
		videoControls = media != null && media.video != null;
		if (page == Page.SOURCE) {
			button(16, 80, 80, "Files", () -> load(ImageImport::choose, "Opening file explorer..."), false);
			button(104, 80, 92, "Clipboard", () -> load(ImageImport::clipboard, "Reading clipboard..."), false);
			addRenderableWidget(url);
			button(panelWidth - 80, 112, 64, "Load", () -> load(() -> ImageImport.url(url.getValue()), "Downloading image..."), false);
		} else if (page == Page.LAYOUT) {
			for (int i = 0; i < 3; i++) {
				final ImageSettings.Fit fit = ImageSettings.Fit.values()[i];
				String name = switch (fit) { case CONTAIN -> "Fit"; case COVER -> "Crop"; case STRETCH -> "Stretch"; };
				button(16 + i * (w + 8), 74, w, name, () -> { settings = new ImageSettings(fit, settings.rgb(), settings.emissive(), settings.focusX(), settings.focusY(), settings.zoom()); rebuildWidgets(); }, settings.fit() == fit);
			}
		} else {
			button(16, 78, panelWidth - 32, "RGB subpixels  " + (settings.rgb() ? "ON" : "OFF"), () -> { settings = new ImageSettings(settings.fit(), !settings.rgb(), settings.emissive(), settings.focusX(), settings.focusY(), settings.zoom()); rebuildWidgets(); }, settings.rgb());
			button(16, 108, panelWidth - 32, "Emissive   " + (settings.emissive() ? "ON" : "OFF"), () -> { settings = new ImageSettings(settings.fit(), settings.rgb(), !settings.emissive(), settings.focusX(), settings.focusY(), settings.zoom()); rebuildWidgets(); }, settings.emissive());
			if (videoControls) {
				button(16, 138, panelWidth - 120, "Sound  " + (audioEnabled ? "ON" : "OFF"), () -> { audioEnabled = !audioEnabled; rebuildWidgets(); }, audioEnabled);
				button(panelWidth - 96, 138, 80, "Audio...", () -> minecraft.setScreen(new DisplayAudioScreen(this, audioSettings)), false);
			}
		}
		// The footer row sits 28 pixels above the panel bottom and uses the same three-column
		// width as the tabs.
		int footer = panelHeight - 28, bw = (panelWidth - 48) / 3;
		clear = button(16, footer, bw, "Clear", () -> {
			if (!clearArmed) { clearArmed = true; clear.setMessage(label("Confirm clear")); status = "Click Confirm clear to remove the image"; return; }
			saving = true; started = System.currentTimeMillis(); status = "Clearing display..."; send(Wire.Op.CLEAR);
		}, false);
		close = button(24 + bw, footer, bw, "Cancel", this::onClose, false);
		apply = button(32 + 2 * bw, footer, bw, "Apply image", this::apply, true);
		refreshEnabled();
	}

	private Button button(int x, int y, int w, String label, Runnable action, boolean selected) {
		// The role is chosen from the label text, so the colour of Apply and Clear buttons depends
		// on these exact strings.
		var role = label.equals("Apply image") ? StudioTheme.Role.PRIMARY : label.startsWith("Clear") ? StudioTheme.Role.DESTRUCTIVE : selected ? StudioTheme.Role.SELECTED : StudioTheme.Role.NORMAL;
		Button b = addRenderableWidget(StudioTheme.button(x, y, w, 24, label, action, role));
		controls.add(b);
		return b;
	}
	/**
	 * Loading or saving disables every control. Apply also needs an image hash, and Cancel stays
	 * usable during a load but not during a save.
	 */
	private void refreshEnabled() {
		controls.forEach(button -> button.active = !loading && !saving);
		url.setEditable(!loading && !saving);
		apply.active = !loading && !saving && !hash.isEmpty();
		clear.active = !loading && !saving;
		close.active = !saving;
	}
	/**
	 * Runs source on the IO executor and hands its result back to the client thread. A call made
	 * while another load or a save is running is ignored.
	 */
	private void load(Callable<ImageFiles.Image> source, String label) {
		if (loading || saving) return;
		loading = true; error = false; status = label; refreshEnabled();
		try {
			ClientImages.IO.execute(() -> {
				try {
					ImageFiles.Image image = source.call();
					// The result is applied through minecraft.execute, so screen fields change
					// only on the client thread.
					minecraft.execute(() -> {
						// If the user has left this screen by then, the result is dropped.
						if (minecraft.screen != this) return;
						loading = false;
						if (image != null) {
							imported = image; hash = image.hash(); ClientImages.put(image);
							// For example, a 153,600-byte PNG shows "150 KiB", and an animation of
							// 360 frames shows "Loop 30.0s" at the fixed rate of 12 frames per
							// second.
							status = image.pixels().getWidth() + " x " + image.pixels().getHeight()
								+ "  |  " + String.format(Locale.ROOT, "%.0f KiB", image.png().length / 1024D)
								+ "  |  " + (image.animated() ? String.format(Locale.ROOT, "Loop %.1fs / 12fps / %s", image.video().frameCount() / 12D, image.video().hasAudio() ? "audio available" : "silent") : "Ready to apply");
						} else status = "File selection cancelled";
						rebuildWidgets();
					});
				} catch (Exception failure) {
					minecraft.execute(() -> {
						if (minecraft.screen != this) return;
						loading = false; error = true; status = failure.getMessage() == null ? "Image import failed" : failure.getMessage(); refreshEnabled();
					});
				}
			});
		} catch (RejectedExecutionException busy) {
			// If the executor refuses the task, the worker never runs, so the loading flag is
			// reset here.
			loading = false; error = true; status = "Image importer is busy"; refreshEnabled();
		}
	}

	/**
	 * Starts a save. It resets the progress counters and the clear confirmation, and picks a new
	 * transfer id so that READY packets from earlier transfers are ignored.
	 */
	private void apply() {
		if (loading || saving || hash.isEmpty()) return;
		saving = true; error = false; clearArmed = false; started = System.currentTimeMillis(); sent = 0; ready = false;
		transfer = UUID.randomUUID();
		// With nothing newly imported, the server already has the image, so only the settings are
		// sent with APPLY.
		if (imported == null) { status = "Saving display settings..."; send(Wire.Op.APPLY); }
		else {
			status = "Preparing upload...";
			// BEGIN announces the PNG length and carries no data. Chunks start only after a READY
			// with this transfer id arrives.
			ClientLoaderBridge.send(new Wire(Wire.Op.BEGIN, pos, transfer, "", imported.png().length, audioEnabled ? 1 : 0, blocksWide, blocksHigh, settings, audioSettings, new byte[0]));
		}
		refreshEnabled();
	}
	/**
	 * Sends a data-free request (APPLY or CLEAR) with the current settings and no transfer id.
	 */
	private void send(Wire.Op op) { ClientLoaderBridge.send(new Wire(op, pos, Wire.NONE, "", 0, audioEnabled ? 1 : 0, blocksWide, blocksHigh, settings, audioSettings, new byte[0])); }
	/**
	 * Takes the value back from the audio settings screen and rejects null.
	 */
	public void audioSettings(AudioSettings settings) { audioSettings = Objects.requireNonNull(settings); }

	/**
	 * Handles server replies about this display. READY opens the chunk stream, and RESULT ends any
	 * save or clear.
	 */
	public void receive(Wire packet) {
		// Receiving READY also resets the stall timer, so the 65-second limit counts from the
		// server's reply.
		if (packet.op() == Wire.Op.READY && saving && packet.transfer().equals(transfer)) { ready = true; started = System.currentTimeMillis(); return; }
		if (packet.op() == Wire.Op.RESULT) {
			// Index 1 marks success. Any other value is shown as an error using the server's text.
			saving = false; ready = false; status = packet.text(); error = packet.index() != 1;
			// After a successful clear the hash is dropped. After an apply only the import is
			// dropped, so a later apply resends settings only.
			if (!error) { if (clearArmed) { hash = ""; imported = null; clearArmed = false; } else imported = null; }
			rebuildWidgets();
		}
	}
	/**
	 * Called every tick. It runs the stall timeout, sends chunks, requests the image when it is
	 * missing from the cache, and keeps the video controls in step with the cache.
	 */
	public void transferTick() {
		// Sixty-five seconds with no progress ends the save with an error. ready is cleared too,
		// so no more chunks are sent.
		if (saving && System.currentTimeMillis() - started > 65_000L) {
			saving = false; ready = false; error = true; status = "Upload stalled; reopen the editor to check the display";
			refreshEnabled();
		}
		if (ready && saving && imported != null) {
			byte[] bytes = imported.png();
			// At most two chunks go out per call. The long multiply keeps sent * CHUNK from
			// overflowing for large files.
			for (int i = 0; i < 2 && sent * (long) ChunkTransfer.CHUNK < bytes.length; i++) {
				// The last chunk ends at the file length. For a PNG of 2.5 chunks, the third call
				// of the loop copies only the final half chunk.
				int offset = sent * ChunkTransfer.CHUNK, end = (int)Math.min(bytes.length, offset + (long) ChunkTransfer.CHUNK);
				ClientLoaderBridge.send(new Wire(Wire.Op.CHUNK, pos, transfer, "", 0, sent++, blocksWide, blocksHigh, settings, Arrays.copyOfRange(bytes, offset, end)));
				started = System.currentTimeMillis();
			}
			// Continuing that example, the first tick sends chunks 0 and 1 and shows 80%. The next
			// tick sends chunk 2, uploaded reaches the file length, and the status switches to
			// validating.
			long uploaded = Math.min(bytes.length, sent * (long) ChunkTransfer.CHUNK);
			status = uploaded == bytes.length ? "Validating and saving image..." : "Uploading image  " + uploaded * 100 / bytes.length + "%";
			if (uploaded == bytes.length) ready = false;
		}
		// A hash the cache does not know, such as one from the open packet, is requested from the
		// server for this display.
		if (!hash.isEmpty() && ClientImages.get(hash) == null) ClientImages.request(pos, hash);
		ClientImages.Entry media = ClientImages.get(hash);
		// Rebuilds when video availability changes, so the Sound and Audio buttons appear or
		// disappear.
		if ((media != null && media.video != null) != videoControls) rebuildWidgets();
	}
	/**
	 * Zoom applies only to Crop and never drops below 1.
	 */
	private void zoom(float amount) { if (settings.fit() != ImageSettings.Fit.COVER) return; settings = new ImageSettings(settings.fit(), settings.rgb(), settings.emissive(), settings.focusX(), settings.focusY(), Math.max(settings.zoom() + amount, 1f)); }

	/**
	 * Draws the full panel under one translate and scale, so every coordinate below is in unscaled
	 * panel units.
	 */
	@Override public void render(GuiGraphics g, int mx, int my, float delta) {
		if (compact) { renderCompact(g, mx, my, delta); return; }
		g.fill(0, 0, width, height, BG);
		g.pose().pushMatrix();
		g.pose().translate(offsetX, offsetY);
		g.pose().scale(scale, scale);
		StudioTheme.card(g, 0, 0, panelWidth, PANEL_HEIGHT);

		g.drawString(font, label("IMAGE STUDIO"), 20, 14, TEXT, false);
		g.drawString(font, label(blocksWide + " x " + blocksHigh + " DISPLAY"), panelWidth - 130, 14, ACCENT, false);

		g.fill(20, 112, 130, 136, StudioTheme.INPUT);
		PortGui.outline(g, 20, 112, 110, 24, url.isFocused() ? TEXT : StudioTheme.BORDER);
		g.drawString(font, label("SOURCE"), 20, 57, MUTED, false);
		g.drawString(font, label("LAYOUT"), 20, 151, MUTED, false);
		g.drawString(font, label("DISPLAY EFFECTS"), 20, 198, MUTED, false);
		g.drawString(font, label("PREVIEW"), 208, 54, MUTED, false);
		g.drawString(font, label(StudioTheme.fit(settings.fit() == ImageSettings.Fit.COVER
			? String.format(Locale.ROOT, "Crop %.2fx", settings.zoom()) : settings.fit() == ImageSettings.Fit.CONTAIN ? "Original ratio" : "Fill display", panelWidth - 440)), 286, 54, MUTED, false);

		int boxX = 208, boxY = 83, maxW = panelWidth - 230, maxH = 194;
		// The preview fills as much of the 194-high box as the aspect ratio allows. For example, a
		// 2 x 1 display on a 720-wide panel gives maxW 490 and pw = min(490, 388) = 388, then ph
		// 194, centred at px 259.
		float aspect = displayAspect(); pw = Math.max(1, (int) Math.min(maxW, maxH * aspect)); ph = Math.max(1, (int) (pw / aspect));
		px = boxX + (maxW - pw) / 2; py = boxY + (maxH - ph) / 2;
		g.fill(px, py, px + pw, py + ph, StudioTheme.INPUT);
		ClientImages.Entry image = ClientImages.get(hash);
		if (image != null) {
			ImageSettings.Mapping mapping = displayMapping(image.pixels.getWidth(), image.pixels.getHeight());
			// The mapping gives the image rectangle and texture coordinates as fractions of the
			// display, so they are scaled by the preview size here.
			int x = px + Math.round(mapping.left() * pw), y = py + Math.round(mapping.top() * ph);
			ClientImages.Texture texture = image.texture(hash, settings.rgb());
			if (texture != null)
				PortGui.blit(g, texture.id(), x, y, x + Math.round((mapping.right() - mapping.left()) * pw), y + Math.round((mapping.bottom() - mapping.top()) * ph),
					texture.u(mapping.u0()), texture.u(mapping.u1()), texture.v(mapping.v0()), texture.v(mapping.v1()));
		} else {
			Component message = label(hash.isEmpty() ? "Your image, in your world" : "Loading saved image...");
			g.drawString(font, message, px + (pw - font.width(message)) / 2, py + ph / 2 - 4, MUTED, false);
		}

		PortGui.outline(g, px - 1, py - 1, pw + 2, ph + 2, StudioTheme.BORDER);
		// Draws one-pixel lines at the block boundaries, so each cell of the preview stands for
		// one block of the display.
		for (int i = 1; i < blocksWide; i++) { int x = px + pw * i / blocksWide; g.fill(x, py, x + 1, py + ph, StudioTheme.BORDER); }
		for (int i = 1; i < blocksHigh; i++) { int y = py + ph * i / blocksHigh; g.fill(px, y, px + pw, y + 1, StudioTheme.BORDER); }

		g.drawString(font, label(StudioTheme.fit(settings.fit() == ImageSettings.Fit.COVER ? "Drag: pan / Scroll: zoom / Shift: fine" : "Fit: original ratio / Crop: fill", panelWidth - 230)), 208, 285, MUTED, false);
		String shown = StudioTheme.fit(status, panelWidth - 40);
		g.drawString(font, label(error ? "Error: " + shown : shown), 20, 301, error ? TEXT : MUTED, false);
		if (saving && imported != null) {
			// The progress bar width is the share of chunk bytes sent, capped at the full width
			// because the last chunk may be shorter.
			int bar = (int) ((panelWidth - 40) * Math.min(1f, sent * (float) ChunkTransfer.CHUNK / imported.png().length));
			g.fill(20, 313, 20 + bar, 315, ACCENT);
		}
		// Widgets are drawn inside the scaled panel, so the mouse is mapped into panel space.
		super.render(g, (int)((mx - offsetX) / scale), (int)((my - offsetY) / scale), delta);
		g.pose().popMatrix();
	}
	/**
	 * Draws only the current page. The preview exists only on the Layout page, and there is no
	 * panel scaling.
	 */
	private void renderCompact(GuiGraphics g, int mx, int my, float partial) {
		g.fill(0, 0, width, height, BG); g.pose().pushMatrix(); g.pose().translate(offsetX, offsetY);
		g.drawString(font, label("Image Studio"), 12, 14, TEXT, false);
		if (page == Page.SOURCE) {
			g.drawString(font, label("Choose an image source"), 16, 68, MUTED, false);
			g.fill(16, 112, panelWidth - 88, 136, StudioTheme.INPUT); PortGui.outline(g, 16, 112, panelWidth - 104, 24, url.isFocused() ? TEXT : StudioTheme.BORDER);
		}
		if (page == Page.LAYOUT) {
			// The preview box takes the space left between the tabs and the footer, but is never
			// less than 24 high.
			int boxW = panelWidth - 32, boxH = Math.max(24, panelHeight - 166);
			float aspect = displayAspect(); pw = Math.max(1, (int) Math.min(boxW, boxH * aspect)); ph = Math.max(1, (int) (pw / aspect)); px = 16 + (boxW - pw) / 2; py = 104 + (boxH - ph) / 2;
			g.fill(px, py, px + pw, py + ph, StudioTheme.INPUT);
			ClientImages.Entry image = ClientImages.get(hash);
			if (image != null) {
				ImageSettings.Mapping mapping = displayMapping(image.pixels.getWidth(), image.pixels.getHeight());
				ClientImages.Texture texture = image.texture(hash, settings.rgb());
				if (texture != null) PortGui.blit(g, texture.id(), px + Math.round(mapping.left() * pw), py + Math.round(mapping.top() * ph), px + Math.round(mapping.right() * pw), py + Math.round(mapping.bottom() * ph), texture.u(mapping.u0()), texture.u(mapping.u1()), texture.v(mapping.v0()), texture.v(mapping.v1()));
			}
			PortGui.outline(g, px - 1, py - 1, pw + 2, ph + 2, StudioTheme.BORDER);
		} else { px = py = pw = ph = 0; }
		g.drawString(font, label(StudioTheme.fit((error ? "Error: " : "") + status, panelWidth - 32)), 16, panelHeight - 52, error ? TEXT : MUTED, false);
		if (saving && imported != null) g.fill(16, panelHeight - 40, 16 + (int)((panelWidth - 32) * Math.min(1f, sent * (float) ChunkTransfer.CHUNK / imported.png().length)), panelHeight - 38, ACCENT);
		// The compact panel is only translated, so the mouse is shifted but not scaled.
		super.render(g, (int)(mx - offsetX), (int)(my - offsetY), partial);
		g.pose().popMatrix();
	}
	/**
	 * Fills two overlapping rectangles, each one pixel inset on a different axis, so the four
	 * corner pixels are left unpainted.
	 */
	static void round(GuiGraphics g, int x, int y, int w, int h, int r, int color) { g.fill(x + 1, y, x + w - 1, y + h, color); g.fill(x, y + 1, x + w, y + h - 1, color); }

	/**
	 * Converts the click to panel space. A left click inside the preview while idle in Crop mode
	 * starts a pan and is consumed, and any other click goes to the widgets.
	 */
	@Override public boolean mouseClicked(double x, double y, int button) {
		double lx = (x - offsetX) / scale, ly = (y - offsetY) / scale;
		dragging = !loading && !saving && settings.fit() == ImageSettings.Fit.COVER && lx >= px && lx <= px + pw && ly >= py && ly <= py + ph && button == 0;
		return dragging || super.mouseClicked(lx, ly, button);
	}
	@Override public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
		// Converts the drag to a fraction of the preview, then to texture units. With pw 200 and a
		// visible u span of 0.5, a 40-pixel drag moves focusX by 0.1, opposite to the drag, and
		// focus is clamped to between 0 and 1.
		if (dragging) { final ClientImages.Entry image = ClientImages.get(hash); if (image != null) { final ImageSettings.Mapping mapping = settings.mapping(image.pixels.getWidth(), image.pixels.getHeight(), blocksWide, blocksHigh); settings = new ImageSettings(settings.fit(), settings.rgb(), settings.emissive(), Math.clamp(settings.focusX() - (float) dx / scale / pw * (mapping.u1() - mapping.u0()), 0f, 1f), Math.clamp(settings.focusY() - (float) dy / scale / ph * (mapping.v1() - mapping.v0()), 0f, 1f), settings.zoom()); } return true; }
		return super.mouseDragged((x-offsetX)/scale, (y-offsetY)/scale, button, dx/scale, dy/scale);
	}
	/**
	 * Any release ends a pan. The event is still passed on in panel space so the widgets see it.
	 */
	@Override public boolean mouseReleased(double x, double y, int button) { dragging = false; return super.mouseReleased((x-offsetX)/scale, (y-offsetY)/scale, button); }
	/**
	 * One scroll notch changes zoom by 0.01, or by 0.001 with Shift held. The event is consumed
	 * even when zoom ignores it outside Crop.
	 */
	@Override public boolean mouseScrolled(double x, double y, double dx, double dy) { if (loading || saving) return false; zoom((float) dy * (hasShiftDown() ? 0.001f : 0.01f)); return true; }
	/**
	 * A paste anywhere except in the URL box imports from the clipboard.
	 */
	@Override public boolean keyPressed(int key, int scan, int modifiers) { if (isPaste(key) && !url.isFocused()) { load(ImageImport::clipboard, "Reading clipboard..."); return true; } return super.keyPressed(key, scan, modifiers); }
	/**
	 * Only the first dropped file is imported.
	 */
	public void onFilesDrop(List<Path> paths) {
		if (!paths.isEmpty()) load(() -> ImageImport.file(paths.getFirst()), "Reading image or decoding MP4...");
	}
	@Override public boolean isPauseScreen() { return false; }
	@Override public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {}
	/**
	 * Escape and onClose are blocked during a save, so an upload in progress is not left with no
	 * screen to receive its RESULT.
	 */
	@Override public boolean shouldCloseOnEsc() { return !saving; }
	@Override public void onClose() { if (!saving) minecraft.setScreen(null); }
}
