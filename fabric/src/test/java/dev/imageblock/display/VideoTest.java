/*
 * Checks video import, playback and sound through the scripted game session, with and without
 * FFmpeg. Clips come from the bundled mp4 resource or a WebM made by FFmpeg; tests drop them on an
 * open studio and wait for the status line. Applied video is then checked by its stored file,
 * captured texture frames and the list of playing sounds.
 */
package dev.imageblock.display;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 8, 14 and 15 on Fabric, and a video through applying and drawing, through the game session. */
class VideoTest {
  /**
   * Status line the bundled clip produces: 64 x 48, a one-second loop at 12 fps with sound.
   */
  static final String LOOP = "64 x 48  |  64 KiB  |  Loop 1.0s / 12fps / audio available";
  @TempDir Path gameDir;

  /**
   * Copies the bundled clip into the directory as clip.mp4; Files.copy fails if the file already
   * exists, so each test calls this once per directory.
   */
  static Path clip(Path directory) throws Exception {
    var clip = directory.resolve("clip.mp4");
    try (var in = VideoTest.class.getResourceAsStream("/media/clip.mp4")) {
      Files.copy(in, clip);
    }
    return clip;
  }

  @Test
  void ffmpegImportsVideosAndReimportsComeFromTheCache() throws Exception {
    assumeTrue(Files.isExecutable(Path.of("/usr/bin/ffmpeg")), "needs FFmpeg");
    var webm = gameDir.resolve("clip.webm");
    // FFmpeg's built-in test source makes a 2-second 32 x 32 VP8 WebM with no audio track, and the
    // process must exit with status 0.
    assertTrue(new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=32x32:rate=10", "-t", "2", "-c:v", "libvpx",
        webm.toString()).start().waitFor() == 0);
    try (var game = Game.start(gameDir)) {
      game.display("imageblock:display_cube", 1, 1);
      game.run("use 0 64 0", "tick 2", "drop " + clip(gameDir));
      var output = game.until(LOOP, "screen");
      assertTrue(output.contains("button \"Sound  OFF\"") && output.contains("button \"Audio...\""), output);
      game.run("drop " + webm);
      game.until("Loop 2.0s / 12fps / silent", "screen");
    }
    // A second session on the same game directory runs without FFmpeg, yet the same WebM still
    // imports, so the earlier result is reused.
    try (var game = Game.withoutFfmpeg(gameDir)) {
      // No display call here: the wall from the first session comes back with the saved world and
      // is only reopened.
      game.run("at 0.5 64 3.5 north", "hold imageblock:image_wand", "use 0 64 0", "tick 2", "drop " + webm);
      game.until("Loop 2.0s / 12fps / silent", "screen");
    }
  }

  @Test
  void javaDecoderImportsH264AndAacWithoutFfmpeg() throws Exception {
    try (var game = Game.withoutFfmpeg(gameDir)) {
      game.display("imageblock:display_cube", 1, 1);
      game.run("window 500 300", "use 0 64 0", "tick 2", "drop " + clip(gameDir));
      game.until(LOOP, "screen");
      var cut = gameDir.resolve("cut.mp4");
      var bytes = Files.readAllBytes(gameDir.resolve("clip.mp4"));
      // Keeping only the first third of the file leaves the decoder without the movie metadata
      // box.
      Files.write(cut, Arrays.copyOf(bytes, bytes.length / 3));
      game.run("drop " + cut);
      game.until("Error: Could not find movie meta information box", "screen");
      // After the failed import the Clear button still leads to the confirm step.
      var output = game.run("click Clear", "tick 2", "screen");
      assertTrue(output.contains("button \"Confirm clear\""), output);
    }
  }

  @Test
  void appliedVideoFramesFollowGameTime() throws Exception {
    try (var game = Game.start(gameDir)) {
      game.display("imageblock:display_cube", 1, 1);
      game.show(clip(gameDir));
      var frame = game.render();
      // Finds the runtime texture id in the render dump; its hash part must also name a stored
      // media file.
      var texture = Pattern.compile("\\((imageblock:runtime/[0-9a-f]+)\\)").matcher(frame);
      assertTrue(texture.find(), frame);
      var hash = texture.group(1).substring("imageblock:runtime/".length());
      assertTrue(Files.exists(gameDir.resolve("saves/world/imageblock/images/" + hash)));
      game.run("texture " + texture.group(1) + " " + gameDir.resolve("a.png"));
      // Dumps the same texture again after five ticks with renders between; the two PNG dumps must
      // differ, so frames advance with game time.
      game.run("tick 3", "render", "tick 1", "render", "tick 1", "render", "texture " + texture.group(1) + " " + gameDir.resolve("b.png"));
      assertNotEquals(Arrays.hashCode(Files.readAllBytes(gameDir.resolve("a.png"))), Arrays.hashCode(Files.readAllBytes(gameDir.resolve("b.png"))));
    }
  }

  @Test
  void soundPlaysAtTheDisplaysVolumeFadesAndStops() throws Exception {
    try (var game = Game.start(gameDir)) {
      game.display("imageblock:display_cube", 2, 1);
      game.run("use 0 64 0", "tick 2", "drop " + clip(gameDir));
      game.until(LOOP, "screen");
      // Volume 0.5 and range slider 0.5 give a custom 130-block range; Reset restores 100% and
      // automatic 96 blocks, and Cancel discards the next change.
      var output = game.run("click Sound", "click Audio...", "slide Volume 0.5", "click Range", "slide Sound range 0.5", "screen");
      assertTrue(output.contains("button \"Range: Custom\"") && output.contains("slider \"Sound range   130 blocks\""), output);
      output = game.run("click Reset", "screen");
      assertTrue(output.contains("slider \"Volume   100%\"") && output.contains("Range: Automatic (96 blocks)"), output);
      output = game.run("slide Volume 0.5", "click Cancel", "click Audio...", "screen");
      assertTrue(output.contains("slider \"Volume   100%\""), output);
      game.run("slide Volume 0.5", "click Done", "click Apply image");
      game.until("Media saved to this world", "screen");
      output = game.run("key escape", "tick 5", "sounds 4410");
      // The source sits at x 1.00, y 64.50, the middle of the 2 x 1 face, just south of it; 4410
      // bytes were read at the set volume 0.5.
      assertTrue(output.contains("sound imageblock:video_loop at (1.00, 64.50, 1.02) volume 0.500 range 96 read 4410 bytes peak"), output);
      var peak = Pattern.compile("peak (\\d+)").matcher(output);
      // A peak above 1000 shows the samples read are not silence.
      assertTrue(peak.find() && Integer.parseInt(peak.group(1)) > 1000, output);
      // About 89 blocks away, inside the 96-block range, the volume has faded into the 0.1 range;
      // past 96 blocks nothing plays.
      output = game.run("at 0.5 64 90.5 north", "tick 3", "sounds");
      assertTrue(output.contains("volume 0.1"), output);
      assertTrue(game.run("at 0.5 64 100.5 north", "tick 3", "sounds").contains("no sounds playing"));
      // Turning Sound off is a settings-only change, and once applied the sound stops.
      game.run("at 0.5 64 3.5 north", "use 0 64 0", "tick 2", "click Sound", "tick 10", "click Apply image");
      game.until("Display settings saved", "screen");
      assertTrue(game.run("key escape", "tick 3", "sounds").contains("no sounds playing"));
    }
  }
}
