/*
 * Runs as its own process: main picks chooseFile or clipboard from the single argument, each
 * reports through write as a status byte followed by unframed data, and the process then flushes
 * and exits. With no length prefix, the parent must read standard output to its end.
 */
package dev.imageblock.display.client;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

/**
 * Helper process for desktop imports, run apart from the game so the desktop toolkit never touches its window.
 * Mode {@code file} opens a file chooser, {@code clipboard} reads the clipboard. Writes one status byte to
 * standard output (0 cancelled, 1 image bytes, 2 path or URL, 3 error text), then the data. Uses only the JDK.
 */
public final class DesktopBridge {
	public static void main(String[] args) throws IOException {
		OutputStream out = System.out;
		try {
			if (args.length == 1 && args[0].equals("file")) chooseFile(out);
			else if (args.length == 1 && args[0].equals("clipboard")) clipboard(out);
			else write(out, 3, "Unknown desktop import mode".getBytes(StandardCharsets.UTF_8));
		} catch (Exception | Error failure) {
			write(out, 3, ("Desktop import failed: " + failure.getMessage()).getBytes(StandardCharsets.UTF_8));
		}
		out.flush();
		// Exiting ends the process even if AWT threads started by the dialog or clipboard are
		// still alive; the exit code is 0 either way, as the status byte carries the outcome.
		System.exit(0);
	}

	private static void chooseFile(OutputStream out) throws Exception {
		var chosen = new AtomicReference<File>();
		// Swing dialogs belong on the event dispatch thread; invokeAndWait blocks until the dialog
		// closes, and the AtomicReference brings the choice back.
		SwingUtilities.invokeAndWait(() -> {
			var chooser = new JFileChooser();
			chooser.setDialogTitle("Choose an image or video");
			if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) chosen.set(chooser.getSelectedFile());
		});
		// Cancelling or closing the dialog leaves the reference null, giving status 0 with no
		// data.
		if (chosen.get() == null) write(out, 0, new byte[0]);
		else write(out, 2, chosen.get().getAbsolutePath().getBytes(StandardCharsets.UTF_8));
	}

	private static void clipboard(OutputStream out) throws Exception {
		var clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		// Flavors are tried in order, so a clipboard offering both pixels and a file list yields
		// the pixels.
		if (clipboard.isDataFlavorAvailable(DataFlavor.imageFlavor)) {
			var image = (Image) clipboard.getData(DataFlavor.imageFlavor);
			// Redrawing into a new ARGB BufferedImage gives ImageIO a raster to encode, whatever
			// Image type the clipboard returned.
			var pixels = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
			Graphics2D graphics = pixels.createGraphics();
			graphics.drawImage(image, 0, 0, null);
			graphics.dispose();
			var png = new ByteArrayOutputStream();
			ImageIO.write(pixels, "png", png);
			write(out, 1, png.toByteArray());
		} else if (clipboard.isDataFlavorAvailable(DataFlavor.javaFileListFlavor)) {
			var files = (List<?>) clipboard.getData(DataFlavor.javaFileListFlavor);
			if (files.isEmpty()) write(out, 3, "The clipboard holds no image".getBytes(StandardCharsets.UTF_8));
			else write(out, 2, ((File) files.getFirst()).getAbsolutePath().getBytes(StandardCharsets.UTF_8));
		} else if (clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
			String text = ((String) clipboard.getData(DataFlavor.stringFlavor)).strip();
			// Text counts only with an http or https prefix or as the path of an existing regular
			// file; anything else is status 3.
			if (text.startsWith("https://") || text.startsWith("http://") || new File(text).isFile())
				write(out, 2, text.getBytes(StandardCharsets.UTF_8));
			else write(out, 3, "The clipboard holds no image, file or URL".getBytes(StandardCharsets.UTF_8));
		} else {
			write(out, 3, "The clipboard holds no image, file or URL".getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void write(OutputStream out, int status, byte[] data) throws IOException {
		out.write(status);
		out.write(data);
	}

	private DesktopBridge() {}
}
