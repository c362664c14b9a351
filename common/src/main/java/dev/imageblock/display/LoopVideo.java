/*
 * Packs a looping clip into one byte array and reads it back without copying. Encoder JPEG-encodes
 * frames at a fixed size and fills gaps from earlier frames. It then writes the header, the length
 * table, the frames and the audio, and reopens the result through openStored, so a new loop passes
 * the same checks as one read from disk. openStored turns the length table into offsets. frame
 * decodes one JPEG slice on demand, and audio exposes the PCM tail as a read-only view of the same
 * array.
 */
package dev.imageblock.display;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;

/**
 * The stored form of an imported video: JPEG frames played at 12 per second in a loop, with optional
 * 16-bit little-endian mono PCM at 22050 Hz. Layout: magic, width, height, frame count, audio length,
 * the length of each frame, the frames, then the audio.
 */
public final class LoopVideo {
  private static final byte[] MAGIC = "IBLOOP01".getBytes(StandardCharsets.US_ASCII);
  /**
   * Eight magic bytes plus four 4-byte ints (width, height, frame count, audio length) make 24
   * bytes.
   */
  private static final int HEADER = MAGIC.length + 16;

  private final byte[] bytes;
  /**
   * Holds count + 1 entries: frame i spans offsets[i] up to offsets[i + 1], and the last entry is
   * where the audio begins.
   */
  private final int[] offsets;
  private final int audioOffset, audioLength;

  private LoopVideo(byte[] bytes, int[] offsets, int audioOffset, int audioLength) {
    this.bytes = bytes;
    this.offsets = offsets;
    this.audioOffset = audioOffset;
    this.audioLength = audioLength;
  }

  public static boolean encoded(byte[] bytes) {
    // Checks only the magic and the minimum length. A true result does not mean the rest of the
    // layout is valid.
    return bytes.length >= HEADER && Arrays.equals(bytes, 0, MAGIC.length, MAGIC, 0, MAGIC.length);
  }

  /** Opens stored loop bytes, checking their layout and decoding the first frame. */
  public static ImageFiles.Image openStored(byte[] bytes, String hash) throws IOException {
    if (!encoded(bytes) || bytes.length > ImageFiles.MAX_BYTES) throw new IOException("Invalid video loop");
    // ByteBuffer reads big-endian by default, so the header and the length table are big-endian,
    // unlike the little-endian audio samples.
    var in = ByteBuffer.wrap(bytes, MAGIC.length, bytes.length - MAGIC.length);
    int width = in.getInt(), height = in.getInt(), count = in.getInt(), audio = in.getInt();
    // The audio length must be even because each sample takes two bytes. count * 4 is computed as
    // a long so a huge count cannot overflow: 2^30 frames needs 4,294,967,296 table bytes, far
    // beyond any 64 MiB array.
    if (width < 1 || height < 1 || width > ImageFiles.MAX_SIDE || height > ImageFiles.MAX_SIDE || count < 1
        || audio < 0 || (audio & 1) != 0 || (long) count * 4 > in.remaining())
      throw new IOException("Invalid video loop");
    int[] offsets = new int[count + 1];
    // Frames start after the header and one 4-byte length per frame; with 3 frames the first frame
    // is at 24 + 12 = 36.
    long offset = HEADER + 4L * count;
    for (int i = 0; i < count; i++) {
      offsets[i] = (int) offset;
      int length = in.getInt();
      offset += length;
      // offset is a long checked at every step, so lengths that sum past the array end are refused
      // before the int cast. Zero or negative lengths are refused too.
      if (length < 1 || offset > bytes.length) throw new IOException("Truncated video loop");
    }
    offsets[count] = (int) offset;
    // The audio must end exactly at the end of the array, so a copy that is one byte short fails
    // here.
    if (offset + audio != bytes.length) throw new IOException("Truncated video loop");
    var video = new LoopVideo(bytes, offsets, (int) offset, audio);
    // Only the first frame has its header sides checked and is decoded now; the other frames are
    // decoded only when frame is called.
    ImageFiles.checkSides(bytes, offsets[0], offsets[1] - offsets[0]);
    BufferedImage first = video.frame(0);
    if (first.getWidth() != width || first.getHeight() != height) throw new IOException("Invalid video frame");
    return new ImageFiles.Image(bytes, first, hash, video);
  }

  public BufferedImage frame(int index) throws IOException {
    // Throws IndexOutOfBoundsException for any index outside 0 to frameCount() - 1.
    Objects.checkIndex(index, frameCount());
    BufferedImage frame = ImageIO.read(new ByteArrayInputStream(bytes, offsets[index], offsets[index + 1] - offsets[index]));
    if (frame == null) throw new IOException("Invalid video frame");
    return frame;
  }

  public int frameCount() {
    return offsets.length - 1;
  }

  public boolean hasAudio() {
    return audioLength > 0;
  }

  public ByteBuffer audio() {
    // slice puts the first sample at position 0. The buffer is read-only because it shares the
    // array that the Image also exposes as png.
    return ByteBuffer.wrap(bytes, audioOffset, audioLength).slice().asReadOnlyBuffer();
  }

  /** Memory held beside the stored bytes. */
  public long auxiliaryBytes() {
    // Counts only the offsets table at 4 bytes per int: a 3-frame loop holds 4 offsets, which is
    // 16 bytes.
    return 4L * offsets.length;
  }

  /** Collects the frames of a loop; frames never added repeat the one before them. */
  public static final class Encoder implements AutoCloseable {
    private final int width, height;
    /**
     * A null entry is a frame that has not been added yet.
     */
    private byte[][] frames;

    public Encoder(int width, int height, int count) {
      // These are the same limits openStored enforces, so the bytes that finish produces can pass
      // them.
      if (width < 1 || height < 1 || width > ImageFiles.MAX_SIDE || height > ImageFiles.MAX_SIDE || count < 1)
        throw new IllegalArgumentException("Invalid video size");
      this.width = width;
      this.height = height;
      frames = new byte[count][];
    }

    public void add(int index, BufferedImage frame) throws IOException {
      Objects.checkIndex(index, frames.length);
      // Every frame is redrawn stretched to the encoder's size with no alpha. In a 32 x 16
      // encoder, a 64 x 32 frame is scaled down by half.
      var rgb = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
      var graphics = rgb.createGraphics();
      graphics.drawImage(frame, 0, 0, width, height, null);
      graphics.dispose();
      // The writer is disposed in the finally block whether or not the write succeeds.
      var writer = ImageIO.getImageWritersByFormatName("jpeg").next();
      var out = new ByteArrayOutputStream();
      try (var stream = ImageIO.createImageOutputStream(out)) {
        writer.setOutput(stream);
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(0.85F);
        writer.write(null, new IIOImage(rgb, null, null), param);
      } finally {
        writer.dispose();
      }
      // Adding the same index again replaces the earlier bytes.
      frames[index] = out.toByteArray();
    }

    public ImageFiles.Image finish(byte[] audio) throws IOException {
      // A null audio array means no sound. An odd length cannot hold whole 16-bit samples.
      if (audio == null) audio = new byte[0];
      if ((audio.length & 1) != 0) throw new IllegalArgumentException("16-bit PCM required");
      // previous starts at the first frame present, so leading gaps copy it: {A, null, B} becomes
      // {A, A, B}, and {null, B} becomes {B, B}. The same array is shared, not copied.
      byte[] previous = Arrays.stream(frames).filter(Objects::nonNull).findFirst()
          .orElseThrow(() -> new IOException("The video has no frames"));
      // The size is summed as a long: 24 bytes of header, 4 bytes per frame, the audio, and each
      // frame's length added in the loop. It is checked against the cap before any allocation.
      long size = HEADER + 4L * frames.length + audio.length;
      for (int i = 0; i < frames.length; i++) {
        if (frames[i] == null) frames[i] = previous;
        previous = frames[i];
        size += previous.length;
      }
      if (size > ImageFiles.MAX_BYTES) throw new IOException("The video loop is too large; use a shorter clip");
      var out = ByteBuffer.allocate((int) size).put(MAGIC).putInt(width).putInt(height).putInt(frames.length).putInt(audio.length);
      for (byte[] frame : frames) out.putInt(frame.length);
      for (byte[] frame : frames) out.put(frame);
      byte[] bytes = out.put(audio).array();
      // The hash covers the complete encoding, and reopening checks the layout and decodes the
      // first frame.
      return openStored(bytes, ImageFiles.hash(bytes));
    }

    @Override
    public void close() {
      // Drops the encoded frames. Afterwards add throws for any index, and finish finds no frames
      // and throws IOException.
      frames = new byte[0][];
    }
  }
}
