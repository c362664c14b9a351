/*
 * Unit checks for the video import and sound helpers on bundled media, without a game session.
 * Frame tests compare the Java decoder with the native one when FFmpeg is on PATH; the PCM loop
 * stream and edge gain are driven with small hand-made inputs.
 */
package dev.imageblock.display.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** The rules video import and video sound rest on: 12 fps sampling, rotation, the PCM loop, the edge fade, bad input. */
class VideoRulesTest {
  static byte[] media(String name) throws IOException {
    try (var in = VideoRulesTest.class.getResourceAsStream("/media/" + name)) {
      return in.readAllBytes();
    }
  }

  /**
   * Mean absolute difference per RGB channel, shifts 0, 8 and 16, over all pixels on a 0 to 255
   * scale; both images must share a size.
   */
  static double difference(BufferedImage a, BufferedImage b) {
    assertEquals(a.getWidth(), b.getWidth());
    assertEquals(a.getHeight(), b.getHeight());
    double total = 0;
    for (int x = 0; x < a.getWidth(); x++)
      for (int y = 0; y < a.getHeight(); y++)
        for (int shift = 0; shift < 24; shift += 8) total += Math.abs((a.getRGB(x, y) >> shift & 255) - (b.getRGB(x, y) >> shift & 255));
    return total / (a.getWidth() * a.getHeight() * 3);
  }

  @Test
  void framesAreSampledAt12PerSecondByBothDecoders() throws Exception {
    var java = Mp4Import.decodeJava(media("clip.mp4")).video();
    assertEquals(12, java.frameCount());
    // Each of the 12 frames must differ from the one before by more than 1 on average, so no
    // sample repeats.
    for (int i = 1; i < 12; i++) assertTrue(difference(java.frame(i - 1), java.frame(i)) > 1, "frame " + i + " repeats the one before");
    assumeTrue(NativeVideoImport.executable() != null, "needs FFmpeg on PATH");
    var sampled = Mp4Import.decode(media("clip.mp4")).video();
    assertEquals(12, sampled.frameCount());
    // Frames 0, 5 and 11 from both decoders must agree within 6 on average.
    for (int i : new int[] {0, 5, 11}) assertTrue(difference(java.frame(i), sampled.frame(i)) < 6, "frame " + i + " differs between decoders");
  }

  @Test
  void rotatedVideosAreTurnedUprightAlikeByBothDecoders() throws Exception {
    var java = Mp4Import.decodeJava(media("rotated.mp4"));
    // The rotated clip comes out upright, 48 wide and 64 tall.
    assertEquals(48, java.pixels().getWidth());
    assertEquals(64, java.pixels().getHeight());
    assumeTrue(NativeVideoImport.executable() != null, "needs FFmpeg on PATH");
    assertTrue(difference(java.pixels(), Mp4Import.decode(media("rotated.mp4")).pixels()) < 6);
  }

  @Test
  void importedSoundIs22050HzMonoForTheWholeLoop() throws Exception {
    var video = Mp4Import.decodeJava(media("clip.mp4")).video();
    assertTrue(video.hasAudio());
    // Twelve frames at 12 fps is one second: 22050 samples of two bytes, 44100 bytes.
    assertEquals(12 * 22050 / 12 * 2, video.audio().remaining());
  }

  @Test
  void pcmLoopStreamStartsAtThePlaybackTimeAndWraps() throws Exception {
    byte[] pcm = {1, 0, 2, 0, 3, 0, 4, 0};
    // Start time 2 / 22050 s is sample 2, byte 4 of the 16-bit mono loop; asking for 13 bytes
    // returns 12, whole samples, starting at 3 and wrapping back to 1.
    try (var stream = new VideoAudio.PcmLoopStream(pcm, 2 / 22050.0)) {
      assertEquals(22050F, stream.getFormat().getSampleRate());
      var read = stream.read(13);
      byte[] bytes = new byte[read.remaining()];
      read.get(bytes);
      assertEquals("[3, 0, 4, 0, 1, 0, 2, 0, 3, 0, 4, 0]", Arrays.toString(bytes));
      // Too large a request is refused, and a closed stream yields nothing.
      assertThrows(IllegalArgumentException.class, () -> stream.read(176_402));
      stream.close();
      assertEquals(0, stream.read(8).remaining());
    }
    // Three bytes is not a whole number of two-byte samples and an empty buffer holds none; both
    // are refused.
    assertThrows(IllegalArgumentException.class, () -> new VideoAudio.PcmLoopStream(new byte[3], 0));
    assertThrows(IllegalArgumentException.class, () -> new VideoAudio.PcmLoopStream(ByteBuffer.allocate(0), 0));
  }

  @Test
  void soundFadesOutOverTheLastFifthOfItsRange() {
    // Full gain up to 80% of the 96-block range, 76.8 blocks, then a fade reaching 0.5 at 86.4,
    // midway through the last fifth, and 0 at the edge.
    assertEquals(1F, VideoAudio.edgeGain(0, 96));
    assertEquals(1F, VideoAudio.edgeGain(76.8, 96));
    assertEquals(.5F, VideoAudio.edgeGain(86.4, 96), 1e-5);
    assertEquals(0F, VideoAudio.edgeGain(96, 96));
  }

  @Test
  void invalidAndTruncatedVideosAreRefused() throws Exception {
    byte[] clip = media("clip.mp4");
    // container accepts the clip and a 12-byte header of another container format.
    assertTrue(Mp4Import.container(clip));
    assertTrue(Mp4Import.container(new byte[] {0x1a, 0x45, (byte) 0xdf, (byte) 0xa3, 0, 0, 0, 0, 0, 0, 0, 0}));
    // Zeros, and a clip cut to a third or to 40 bytes, all fail with IOException; the error for
    // the cut clip carries a message.
    assertThrows(IOException.class, () -> Mp4Import.decode(new byte[64]));
    var error = assertThrows(IOException.class, () -> Mp4Import.decodeJava(Arrays.copyOf(clip, clip.length / 3)));
    assertNotEquals(null, error.getMessage());
    assertThrows(IOException.class, () -> Mp4Import.decodeJava(Arrays.copyOf(clip, 40)));
  }
}
