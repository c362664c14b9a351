/*
 * Checks that a remote client fetches media it lacks and caches it. The first game applies an
 * image and saves the world, and the test reads the media hash from the block's inspect output.
 * The second game gets that world's blocks.dat but an empty media folder and starts with --remote.
 * It must report the image as unavailable until the stored file is copied in, and then its cache
 * must end up holding identical bytes.
 */
package dev.imageblock.display;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 13: a client that lacks a display's media fetches it from the server and caches it. */
class FetchTest {
  @Test
  void remoteClientFetchesMissingMediaAndCachesIt(@TempDir Path first, @TempDir Path second) throws Exception {
    String hash;
    try (var game = Game.start(first)) {
      game.display("imageblock:display_cube", 2, 1);
      game.run("use 0 64 0", "tick 2", "drop " + Game.png(first, "picture.png", 200, 100));
      game.until("Ready to apply", "screen");
      game.run("click Apply image");
      game.until("Media saved to this world", "screen");
      // The block stores the media as a 64-character lowercase hex hash.
      var matcher = Pattern.compile("image:\"([0-9a-f]{64})\"").matcher(game.run("inspect 0 64 0", "save"));
      assertTrue(matcher.find());
      hash = matcher.group(1);
    }
    Path world = second.resolve("saves/world");
    Files.createDirectories(world.resolve("imageblock/images"));
    Files.copy(first.resolve("saves/world/blocks.dat"), world.resolve("blocks.dat"));
    Path stored = first.resolve("saves/world/imageblock/images/" + hash);
    Path cached = second.resolve("imageblock/cache/media/" + hash);

    try (var game = Game.start(second, "--remote")) {
      // With no media file present, the client shows the overlay message and caches nothing.
      var output = game.until("Stored image is unavailable");
      assertTrue(output.contains("[overlay] Stored image is unavailable"), output);
      assertFalse(Files.exists(cached));
      Files.copy(stored, world.resolve("imageblock/images/" + hash));
      // Allows up to 40 rounds of ten ticks for the fetch to finish.
      for (int i = 0; i < 40 && !Files.exists(cached); i++) game.run("tick 10");
      // The cached copy must match the stored file byte for byte.
      assertArrayEquals(Files.readAllBytes(stored), Files.readAllBytes(cached));
    }
  }
}
