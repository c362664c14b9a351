/*
 * Turns local files, raw bytes, HTTP or HTTPS URLs and desktop picker or clipboard choices into
 * Image values. Video containers, detected from the first 12 bytes or from a video file extension,
 * are hashed and looked up in the client media cache before Mp4Import runs, and the result is
 * stored back. Cache I/O errors are swallowed, so import then goes on uncached. Still images are
 * decoded and normalized. Picker and clipboard work runs in a separate JVM started from a
 * temporary jar of DesktopBridge classes, and its reply is routed back through file, url or
 * decode.
 */
package dev.imageblock.display.client;

import dev.imageblock.display.ImageFiles;
import dev.imageblock.display.ImageFiles.Image;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

public final class ImageImport {
  private ImageImport() {}

  public static Image file(Path source) throws Exception {
    boolean video;
    try (var in = Files.newInputStream(source)) {
      // Only a 12-byte header is read to sniff the container; shorter files give fewer bytes.
      video = Mp4Import.container(in.readNBytes(12));
    }
    // Either check is enough, so a video extension sends the file down the video path even when
    // the header is not recognized.
    if (video || videoPath(source)) {
      var hash = ImageFiles.hash(source);
      var cached = cached(hash);
      if (cached != null) return cached;
      var imported = Mp4Import.file(source);
      remember(hash, imported);
      return imported;
    }
    try (var in = Files.newInputStream(source)) {
      return decode(ImageFiles.readMedia(in));
    }
  }

  public static Image decode(byte[] bytes) throws Exception {
    if (!Mp4Import.container(bytes)) return ImageFiles.normalize(ImageFiles.decode(bytes));
    var hash = ImageFiles.hash(bytes);
    var cached = cached(hash);
    if (cached != null) return cached;
    var imported = Mp4Import.decode(bytes);
    remember(hash, imported);
    return imported;
  }

  private static boolean videoPath(Path source) {
    // The pattern must match the whole lower-cased name, so "Clip.MOV" matches but a name that
    // merely contains "mp4" does not.
    return source.getFileName().toString().toLowerCase(Locale.ROOT)
        .matches(".*\\.(mp4|m4v|mov|mkv|webm|avi|mpeg|mpg|ts|m2ts|mts|ogv|flv|3gp|3g2)");
  }

  private static Image cached(String hash) {
    try {
      return ClientMedia.cache().imported(hash);
    } catch (IOException ignored) {
      return null;
    }
  }

  private static void remember(String hash, Image media) {
    try {
      ClientMedia.cache().remember(hash, media);
    } catch (IOException ignored) {
    }
  }

  public static Image choose() throws Exception {
    return bridge("file");
  }
  public static Image clipboard() throws Exception {
    return bridge("clipboard");
  }

  private static Image bridge(String mode) throws Exception {
    // Starts the same Java runtime that is running now.
    var executable = Path.of(System.getProperty("java.home"), "bin",
        System.getProperty("os.name").startsWith("Windows") ? "java.exe" : "java").toString();
    var classpath = desktopClasspath();
    Process process = null;
    try {
      // Error output is discarded so the child cannot block on a full error pipe; headless is
      // turned off so desktop dialogs can open.
      process = new ProcessBuilder(executable, "-Djava.awt.headless=false", "-cp", classpath.toString(),
          DesktopBridge.class.getName(), mode).redirectError(ProcessBuilder.Redirect.DISCARD).start();
      try (var stream = process.getInputStream()) {
        // Status byte: 0 nothing chosen, 1 image bytes, 2 path or URL, 3 error message.
        var status = stream.read();
        // The rest of the output is read before the status is checked; a status of -1, from a
        // child that wrote nothing, reaches the final exception.
        var bytes = ImageFiles.readMedia(stream);
        if (status == 0) return null;
        if (status == 1) return ImageFiles.normalize(ImageFiles.decode(bytes));
        var text = new String(bytes, StandardCharsets.UTF_8).strip();
        if (status == 3) throw new IOException(text);
        if (status == 2) {
          // A reply with an http or https prefix is fetched as a URL, and any other text is opened
          // as a local path.
          return text.startsWith("https://") || text.startsWith("http://")
              ? url(text)
              : file(Path.of(text));
        }
        throw new IOException("Desktop import could not start");
      }
    } finally {
      // The child is always stopped: first a normal destroy, then a forced one if it has not
      // exited within two seconds. An interrupt also forces it and restores the interrupt flag.
      if (process != null) {
        process.destroy();
        try {
          if (!process.waitFor(2, TimeUnit.SECONDS)) process.destroyForcibly();
        } catch (InterruptedException interrupted) {
          process.destroyForcibly();
          Thread.currentThread().interrupt();
        }
      }
      try {
        // If the temporary jar cannot be deleted now, it is marked for deletion when the JVM
        // exits.
        Files.deleteIfExists(classpath);
      } catch (IOException ignored) {
        classpath.toFile().deleteOnExit();
      }
    }
  }

  private static Path desktopClasspath() throws IOException {
    var output = Files.createTempFile("imageblock-desktop-", ".jar");
    try {
      try (var jar = new JarOutputStream(Files.newOutputStream(output))) {
        // The nest members are DesktopBridge and its nested classes, so the child gets every class
        // it needs. Sorting by name gives the same entry order on each run.
        var classes = DesktopBridge.class.getNestMembers();
        Arrays.sort(classes, Comparator.comparing(Class::getName));
        for (var type : classes) {
          var entryName = type.getName().replace('.', '/') + ".class";
          try (var input = type.getResourceAsStream("/" + entryName)) {
            // A class that cannot be read as a resource aborts the build, and the catch below
            // removes the partial jar.
            if (input == null) throw new IOException("Desktop import helper is missing");
            jar.putNextEntry(new JarEntry(entryName));
            input.transferTo(jar);
            jar.closeEntry();
          }
        }
      }
      return output;
    } catch (IOException failure) {
      try {
        Files.deleteIfExists(output);
      } catch (IOException cleanup) {
        failure.addSuppressed(cleanup);
      }
      throw failure;
    }
  }

  public static Image url(String value) throws Exception {
    var uri = URI.create(value.strip());
    // Permits the first request plus at most three redirects, and each new target must pass the
    // scheme, host and user-info check again.
    for (int redirect = 0; redirect <= 3; redirect++) {
      var scheme = uri.getScheme();
      if ((!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme))
          || uri.getHost() == null || uri.getUserInfo() != null)
        throw new IOException("Use a public HTTP or HTTPS image URL");
      var clientConnection = (HttpURLConnection) uri.toURL().openConnection();
      clientConnection.setConnectTimeout(8_000);
      clientConnection.setReadTimeout(8_000);
      // Redirects are handled by hand so that each hop is validated.
      clientConnection.setInstanceFollowRedirects(false);
      clientConnection.setRequestProperty("User-Agent", "ImageBlock/1.0");
      try {
        var status = clientConnection.getResponseCode();
        if (status >= 300 && status < 400) {
          var location = clientConnection.getHeaderField("Location");
          if (location == null) throw new IOException("Invalid URL redirect");
          // A relative Location header is resolved against the current URI.
          uri = uri.resolve(location);
          continue;
        }
        if (status != HttpURLConnection.HTTP_OK)
          throw new IOException("Image URL returned HTTP " + status);
        try (var in = clientConnection.getInputStream()) {
          return decode(ImageFiles.readMedia(in));
        }
      } finally {
        // Runs on every path, including the continue after a redirect.
        clientConnection.disconnect();
      }
    }
    throw new IOException("Too many URL redirects");
  }

}
