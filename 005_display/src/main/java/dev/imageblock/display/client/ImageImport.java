/*
 * Turns user-supplied sources, whether local paths, raw bytes, a desktop helper process or an
 * HTTP(S) URL, into ImageFiles.Image values. Still images are decoded and normalized directly.
 * Content recognised as a video container by its header, or a path with a video extension, goes
 * through Mp4Import, and the result is memoised in the ClientMedia cache keyed by a content hash.
 * File picking and clipboard reads run in a separate JVM whose output starts with a kind byte, and
 * the paths or URLs it returns are passed back into file and url.
 */
package dev.imageblock.display.client;

import dev.imageblock.display.ImageFiles;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

public final class ImageImport {
    private ImageImport() {}
    /**
     * The first 12 bytes are sniffed for a container header; either that or a video extension
     * selects the video path, and a video is hashed and looked up in the cache before converting.
     */
    public static ImageFiles.Image file(final Path path) throws Exception {
        final boolean video;
        try (InputStream header = Files.newInputStream(path)) {
            video = Mp4Import.container(header.readNBytes(12));
        }
        if (!video && !videoPath(path)) try (InputStream stream = Files.newInputStream(path)) {
            return decode(ImageFiles.readMedia(stream));
        }
        final String source = ImageFiles.hash(path);
        final ImageFiles.Image cached = cached(source);
        if (cached != null) return cached;
        final ImageFiles.Image image = Mp4Import.file(path);
        remember(source, image);
        return image;
    }
    /**
     * Raw bytes take the same route: bytes that are not a container are decoded as a still image
     * and never cached here.
     */
    public static ImageFiles.Image decode(final byte[] bytes) throws Exception {
        if (!Mp4Import.container(bytes))
            return ImageFiles.normalize(ImageFiles.decode(bytes));
        final String source = ImageFiles.hash(bytes);
        final ImageFiles.Image cached = cached(source);
        if (cached != null) return cached;
        final ImageFiles.Image image = Mp4Import.decode(bytes);
        remember(source, image);
        return image;
    }
    /**
     * The whole lowercased file name must end in one of the listed extensions.
     */
    private static boolean videoPath(final Path path) {
        return path.getFileName().toString().toLowerCase(Locale.ROOT).matches(
                ".*\\.(mp4|m4v|mov|mkv|webm|avi|mpeg|mpg|ts|m2ts|mts|ogv|flv|3gp|3g2)");
    }
    /**
     * A cache read error counts as a miss, so the import continues without the cache.
     */
    private static ImageFiles.Image cached(final String source) {
        try { return ClientMedia.cache().imported(source); }
        catch (final IOException ignored) { return null; }
    }
    private static void remember(final String source, final ImageFiles.Image image) {
        try { ClientMedia.cache().remember(source, image); }
        catch (final IOException ignored) {}
    }
    public static ImageFiles.Image choose() throws Exception { return bridge("file"); }
    public static ImageFiles.Image clipboard() throws Exception { return bridge("clipboard"); }
    /**
     * Launches the running JVM's java binary with the classpath taken from DesktopBridge's code
     * source, because the helper needs a non-headless AWT; stderr is discarded and the process is
     * destroyed once reading ends.
     */
    private static ImageFiles.Image bridge(final String mode) throws Exception {
        final String executable = Path.of(System.getProperty("java.home"), "bin",
                System.getProperty("os.name").startsWith("Windows") ? "java.exe" : "java").toString();
        final String classes = Path.of(DesktopBridge.class.getProtectionDomain()
                .getCodeSource().getLocation().toURI()).toString();
        final Process process = new ProcessBuilder(executable, "-Djava.awt.headless=false",
                "-cp", classes, DesktopBridge.class.getName(), mode)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
        // First byte: 0 cancelled, 1 image data, 2 path or URL, 3 error message
        try (InputStream stream = process.getInputStream()) {
            final int kind = stream.read();
            // All output is read before the kind is checked; an empty output makes kind -1, which
            // reports that desktop import could not start.
            final byte[] bytes = ImageFiles.readMedia(stream);
            if (kind == 0) return null;
            if (kind == 1) return ImageFiles.normalize(ImageFiles.decode(bytes));
            final String text = new String(bytes, StandardCharsets.UTF_8).strip();
            if (kind == 3) throw new IOException(text);
            if (kind != 2) throw new IOException("Desktop import could not start");
            return text.startsWith("https://") || text.startsWith("http://")
                    ? url(text) : file(Path.of(text));
        } finally { process.destroy(); }
    }
    /**
     * Redirects are followed by hand so each hop is checked again for scheme, host and absence of
     * user info. The loop makes at most four requests, so the fourth redirect response throws.
     * Relative Location values resolve against the current URI, and connect and read each time out
     * after 8 seconds.
     */
    public static ImageFiles.Image url(final String value) throws Exception {
        URI uri = URI.create(value.strip());
        for (int redirect = 0; redirect <= 3; redirect++) {
            if (!("https".equalsIgnoreCase(uri.getScheme())
                    || "http".equalsIgnoreCase(uri.getScheme()))
                    || uri.getHost() == null || uri.getUserInfo() != null)
                throw new IOException("Use a public HTTP or HTTPS image URL");
            final HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", "ImageBlock/1.0");
            try {
                final int status = connection.getResponseCode();
                if (status >= 300 && status < 400) {
                    final String location = connection.getHeaderField("Location");
                    if (location == null) throw new IOException("Invalid URL redirect");
                    uri = uri.resolve(location);
                    continue;
                }
                if (status != HttpURLConnection.HTTP_OK) throw new IOException("Image URL returned HTTP " + status);
                try (InputStream stream = connection.getInputStream()) {
                    return decode(ImageFiles.readMedia(stream));
                }
            } finally { connection.disconnect(); }
        }
        throw new IOException("Too many URL redirects");
    }
}
