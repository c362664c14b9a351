/*
 * Turns media into a stored form that is named by the lowercase hex SHA-256 of its own bytes, and
 * reads that form back. normalize scales a decoded image down to at most MAX_SIDE per side and
 * encodes it as a PNG. validateUpload accepts only bytes that are already in stored form: a PNG,
 * or a LoopVideo that it hands to LoopVideo.openStored. persist writes an Image under its hash
 * through a temporary file. readStored re-hashes what it reads, so a file whose bytes no longer
 * match its name is refused.
 */
package dev.imageblock.display;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;

import javax.imageio.ImageIO;

/** Media in its stored form: a PNG or a LoopVideo, named by the SHA-256 of its bytes. */
public final class ImageFiles {
  /**
   * 64 << 20 is 64 MiB (67,108,864 bytes). readMedia, validateUpload, LoopVideo.openStored and the
   * loop encoder all cap media at this size.
   */
  public static final int MAX_BYTES = 64 << 20;
  public static final int MAX_SIDE = 1024;
  /**
   * The standard eight-byte PNG signature, compared with the start of an upload before any decoder
   * runs.
   */
  private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};

  /**
   * For a loop, png holds the whole LoopVideo encoding and pixels holds its first frame. video is
   * null for a still image.
   */
  public record Image(byte[] png, BufferedImage pixels, String hash, LoopVideo video) {
    public Image(byte[] png, BufferedImage pixels, String hash) {
      this(png, pixels, hash, null);
    }

    public boolean animated() {
      return video != null;
    }
  }

  /**
   * Produces 64 lowercase hex characters, the same form that validHash accepts.
   */
  public static String hash(byte[] bytes) {
    return HexFormat.of().formatHex(digest().digest(bytes));
  }

  public static String hash(Path file) throws IOException {
    var digest = digest();
    // The digest is updated as bytes flow through, so draining into a null stream hashes the file
    // without holding it in memory.
    try (var in = new DigestInputStream(Files.newInputStream(file), digest)) {
      in.transferTo(OutputStream.nullOutputStream());
    }
    return HexFormat.of().formatHex(digest.digest());
  }

  public static boolean validHash(String hash) {
    // Only exactly 64 lowercase hex characters pass, so "ABC", uppercase input or "g" repeated 64
    // times are refused. A name that passes cannot contain a separator or "..".
    return hash != null && hash.length() == 64 && hash.chars().allMatch(c -> c >= '0' && c <= '9' || c >= 'a' && c <= 'f');
  }

  /** Reads a whole media stream, refusing more than {@link #MAX_BYTES}. */
  public static byte[] readMedia(InputStream in) throws IOException {
    // Asking for one byte past the limit separates "exactly the limit" from "more": a
    // 67,108,864-byte stream passes, and any longer stream returns 67,108,865 bytes and is
    // refused.
    byte[] bytes = in.readNBytes(MAX_BYTES + 1);
    if (bytes.length > MAX_BYTES) throw new IOException("Media is larger than " + (MAX_BYTES >> 20) + " MiB");
    return bytes;
  }

  public static BufferedImage decode(byte[] bytes) throws IOException {
    // ImageIO.read returns null instead of throwing when no installed reader recognises the bytes.
    BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
    if (image == null) throw new IOException("Use a PNG, JPEG, GIF or BMP image, or a video");
    return image;
  }

  /** Converts an image to the stored PNG form, no side longer than {@link #MAX_SIDE}. */
  public static Image normalize(BufferedImage source) throws IOException {
    // The scale is capped at 1, so images only shrink. A 2048 x 512 source gets 1024 / 2048 = 0.5
    // and becomes 1024 x 256, while 300 x 200 keeps a scale of 1.
    double scale = Math.min(1, (double) MAX_SIDE / Math.max(source.getWidth(), source.getHeight()));
    // Keeps a thin side from rounding to zero: 4096 x 1 scales the height to 0.25, which rounds to
    // 0 and is raised to 1.
    int width = Math.max(1, (int) Math.round(source.getWidth() * scale));
    int height = Math.max(1, (int) Math.round(source.getHeight() * scale));
    var pixels = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    var graphics = pixels.createGraphics();
    graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
    graphics.drawImage(source, 0, 0, width, height, null);
    graphics.dispose();
    var png = new ByteArrayOutputStream();
    ImageIO.write(pixels, "png", png);
    byte[] bytes = png.toByteArray();
    // The hash covers the encoded PNG bytes, the same bytes that persist writes under that name.
    return new Image(bytes, pixels, hash(bytes));
  }

  /** Checks media a client uploaded: a stored PNG or LoopVideo within the size limits. */
  public static Image validateUpload(byte[] bytes) throws IOException {
    if (bytes.length > MAX_BYTES) throw new IOException("Media is too large");
    String hash = hash(bytes);
    // Loop bytes are recognised by their magic first and get the loop's own layout checks.
    if (LoopVideo.encoded(bytes)) return LoopVideo.openStored(bytes, hash);
    // The length test comes first so that the ranged comparison of the first eight bytes stays
    // inside the array.
    if (bytes.length < PNG.length || !Arrays.equals(bytes, 0, PNG.length, PNG, 0, PNG.length))
      throw new IOException("Upload is not a PNG image or a video loop");
    // Sides are read from the header before decoding, so an oversized PNG is refused without
    // allocating its pixels. Even a PNG cut off after its header fails here with "Image is too
    // large".
    checkSides(bytes, 0, bytes.length);
    BufferedImage pixels = decode(bytes);
    if (pixels.getWidth() > MAX_SIDE || pixels.getHeight() > MAX_SIDE) throw new IOException("Image is too large");
    return new Image(bytes, pixels, hash);
  }

  /** Refuses an encoded image whose header declares a side longer than {@link #MAX_SIDE}, before it is decoded. */
  static void checkSides(byte[] bytes, int offset, int length) throws IOException {
    try (var input = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes, offset, length))) {
      var readers = ImageIO.getImageReaders(input);
      if (!readers.hasNext()) return;
      var reader = readers.next();
      try {
        reader.setInput(input);
        if (reader.getWidth(0) > MAX_SIDE || reader.getHeight(0) > MAX_SIDE) throw new IOException("Image is too large");
      } finally {
        reader.dispose();
      }
    }
  }

  public static void persist(Path directory, Image image) throws IOException {
    Path target = directory.resolve(image.hash());
    // Because names are content hashes, an existing file is taken to hold these bytes already and
    // is not rewritten.
    if (Files.exists(target)) return;
    Files.createDirectories(directory);
    // The temporary file is created in the target directory so the move stays within one directory
    // and can be atomic.
    Path temporary = Files.createTempFile(directory, image.hash(), ".tmp");
    try {
      Files.write(temporary, image.png());
      // With ATOMIC_MOVE, readers see either no file or the complete file. REPLACE_EXISTING covers
      // another writer that finished first.
      Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    } finally {
      // After a successful move this finds nothing to delete. After a failure it removes the
      // partial temporary file.
      Files.deleteIfExists(temporary);
    }
  }

  public static byte[] readStored(Path directory, String hash) throws IOException {
    // Validation comes before resolve, so the name always stays a single file inside the
    // directory; "../" plus a hash is refused.
    if (!validHash(hash)) throw new IOException("Invalid media hash");
    byte[] bytes;
    try (var in = Files.newInputStream(directory.resolve(hash))) {
      // A NoSuchFileException from opening the file propagates unchanged, so callers can tell
      // missing media apart from damaged media.
      bytes = readMedia(in);
    }
    if (!hash(bytes).equals(hash)) throw new IOException("Stored media is damaged");
    return bytes;
  }

  private static MessageDigest digest() {
    try {
      return MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException missing) {
      // Every Java platform must provide SHA-256, so the checked exception is rethrown unchecked
      // and callers need not declare it.
      throw new IllegalStateException(missing);
    }
  }

  private ImageFiles() {}
}
