/*
 * Unit tests for ImageFiles and LoopVideo that run without a game. Small solid-colour images are
 * built in memory and encoded with ImageIO. One helper builds a three-frame loop with a gap and
 * four audio bytes, and the tests check that the frames, sound and hash survive encoding and pass
 * validateUpload. Other tests cover truncated loops, empty encoders and invalid sizes, the scaling
 * in normalize, the refusal of non-PNG and oversized uploads, and that readStored returns bytes
 * only while they still match their hash.
 */
package dev.imageblock.display;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MediaFilesTest {
  private static BufferedImage filled(int width, int height, Color color) {
    var image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    var graphics = image.createGraphics();
    graphics.setColor(color);
    graphics.fillRect(0, 0, width, height);
    graphics.dispose();
    return image;
  }

  private static byte[] encode(BufferedImage image, String format) throws IOException {
    var out = new ByteArrayOutputStream();
    ImageIO.write(image, format, out);
    return out.toByteArray();
  }

  /**
   * Frame 1 is never added and must repeat frame 0. Frame 0 is given at 64 x 32 and is scaled to
   * the encoder's 32 x 16. The audio is two 16-bit samples.
   */
  private static ImageFiles.Image loop() throws IOException {
    try (var encoder = new LoopVideo.Encoder(32, 16, 3)) {
      encoder.add(0, filled(64, 32, Color.RED));
      encoder.add(2, filled(32, 16, Color.BLUE));
      return encoder.finish(new byte[] {1, 0, 2, 0});
    }
  }

  @Test
  void loopKeepsFramesAndSoundAndFillsMissingFrames() throws IOException {
    var image = loop();
    var video = image.video();
    assertTrue(image.animated());
    assertTrue(LoopVideo.encoded(image.png()));
    assertEquals(ImageFiles.hash(image.png()), image.hash());
    assertEquals(3, video.frameCount());
    assertEquals(32, image.pixels().getWidth());
    // Frame 1 was filled from the red frame 0, and frame 2 is the blue frame.
    assertTrue(new Color(video.frame(1).getRGB(5, 5)).getRed() > 200);
    assertTrue(new Color(video.frame(2).getRGB(5, 5)).getBlue() > 200);
    assertTrue(video.hasAudio());
    var audio = new byte[video.audio().remaining()];
    video.audio().get(audio);
    assertArrayEquals(new byte[] {1, 0, 2, 0}, audio);
    // The encoded loop also passes the upload checks under the same hash.
    assertEquals(image.hash(), ImageFiles.validateUpload(image.png()).hash());
  }

  @Test
  void invalidLoopsAreRejected() throws IOException {
    byte[] stored = loop().png();
    // One byte short of the exact length fails the end check in openStored.
    assertThrows(IOException.class, () -> LoopVideo.openStored(Arrays.copyOf(stored, stored.length - 1), "x"));
    try (var encoder = new LoopVideo.Encoder(8, 8, 2)) {
      // An encoder with no frames added has nothing to copy into its gaps, so finish throws.
      assertThrows(IOException.class, () -> encoder.finish(new byte[0]));
    }
    assertThrows(IllegalArgumentException.class, () -> new LoopVideo.Encoder(0, 8, 1));
  }

  @Test
  void normalizedImagesArePngsWithinTheSizeLimit() throws IOException {
    // 2048 x 512 gets a scale of 0.5, giving 1024 x 256.
    var image = ImageFiles.normalize(filled(2048, 512, Color.GREEN));
    assertEquals(1024, image.pixels().getWidth());
    assertEquals(256, image.pixels().getHeight());
    assertEquals(image.hash(), ImageFiles.validateUpload(image.png()).hash());
    assertTrue(ImageFiles.validHash(image.hash()));
  }

  @Test
  void uploadsThatAreNotStoredMediaAreRejected() throws IOException {
    // JPEG bytes lack the PNG signature.
    assertThrows(IOException.class, () -> ImageFiles.validateUpload(encode(filled(8, 8, Color.RED), "jpeg")));
    assertThrows(IOException.class, () -> ImageFiles.validateUpload(encode(filled(1025, 4, Color.RED), "png")));
    // 33 bytes are the 8-byte PNG signature plus the IHDR chunk (4 length, 4 type, 13 data, 4
    // CRC). The sides are readable but no pixel data is, so the message must come from the header
    // check.
    byte[] header = Arrays.copyOf(encode(filled(1025, 4, Color.RED), "png"), 33);
    assertEquals("Image is too large", assertThrows(IOException.class, () -> ImageFiles.validateUpload(header)).getMessage());
    assertThrows(IOException.class, () -> ImageFiles.decode(new byte[] {1, 2, 3}));
    assertFalse(ImageFiles.validHash("ABC"));
    // 'g' is not a hex digit, so the right length alone does not pass.
    assertFalse(ImageFiles.validHash("g".repeat(64)));
  }

  @Test
  void storedMediaIsReadBackOnlyWhenIntact(@TempDir Path directory) throws IOException {
    var image = ImageFiles.normalize(filled(4, 4, Color.RED));
    ImageFiles.persist(directory, image);
    assertArrayEquals(image.png(), ImageFiles.readStored(directory, image.hash()));
    // Overwriting the file under its name makes the re-hash differ, so the next read is refused.
    Files.write(directory.resolve(image.hash()), new byte[] {1});
    assertThrows(IOException.class, () -> ImageFiles.readStored(directory, image.hash()));
    // A "../" prefix fails validHash before any path is resolved.
    assertThrows(IOException.class, () -> ImageFiles.readStored(directory, "../" + image.hash()));
  }
}
