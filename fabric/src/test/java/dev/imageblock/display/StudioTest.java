/*
 * Drives the Image Studio screen through a scripted game session and checks its visible text, the
 * block data it writes and the files it stores. Each test opens the studio with the studio helper
 * and feeds it a picture by drop, typed URL, clipboard or native file chooser. It then clicks
 * buttons and waits on the screen dump for status lines. Status text is polled with until because
 * imports and saves finish some ticks later, and inspect output of the tiles confirms what reached
 * the world.
 */
package dev.imageblock.display;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 6, 7, 9, 10 and 11 on Fabric through the game session, and the error paths of opening, uploading and URLs. */
class StudioTest {
  @TempDir Path gameDir;

  /**
   * Starts a session, builds a 2 x 1 display cube wall and uses its corner block so the studio is
   * open on return; the caller must close the game, which each test does with try-with-resources.
   */
  private static Game studio(Path gameDir) throws Exception {
    var game = Game.start(gameDir);
    game.display("imageblock:display_cube", 2, 1);
    game.run("use 0 64 0", "tick 2");
    return game;
  }

  @Test
  void usingTheWandOpensTheStudioForTheDisplay() throws Exception {
    try (var game = studio(gameDir)) {
      var output = game.run("screen");
      assertTrue(output.contains("screen ImageEditor \"Image Studio\"") && output.contains("\"2 x 1 DISPLAY\""), output);
      // Escape closes the studio first; Bob, who did not place the display, is then refused with
      // an overlay and no screen opens.
      output = game.run("key escape", "player Bob", "at 0.5 64 3.5 north", "hold imageblock:image_wand", "use 0 64 0", "tick 2", "screen");
      assertTrue(output.contains("[overlay] Only the display owner or an operator can edit it") && output.contains("screen none"), output);
    }
  }

  @Test
  void droppedImageIsAppliedAndStoredInTheWorld() throws Exception {
    try (var game = studio(gameDir)) {
      game.run("drop " + Game.png(gameDir, "picture.png", 64, 32));
      game.until("64 x 32  |  2 KiB  |  Ready to apply", "screen");
      game.run("click Apply image");
      game.until("Media saved to this world", "screen");
      var output = game.run("inspect 0 64 0", "inspect 1 64 0");
      // The tile data names the image by a 64-digit lowercase hex hash, which is also the file
      // name under the world's imageblock/images folder.
      var hash = Pattern.compile("image:\"([0-9a-f]{64})\"").matcher(output);
      assertTrue(hash.find(), output);
      assertTrue(output.contains("emissive=true,facing=south] light 15"), output);
      // The second tile reports column 1 of a 2 x 1 layout, so both blocks share one display.
      assertTrue(output.contains("column:1,row:0,width:2,height:1"), output);
      var stored = gameDir.resolve("saves/world/imageblock/images/" + hash.group(1));
      // The stored file equals the normalized re-encoding of the picture, not the dropped file's
      // bytes.
      assertArrayEquals(Files.readAllBytes(stored), ImageFiles.normalize(javax.imageio.ImageIO.read(gameDir.resolve("picture.png").toFile())).png());
    }
  }

  @Test
  void urlImportsAndItsErrorsShowInTheStatusLine() throws Exception {
    // Binds to loopback with port 0 so the system picks a free port, which is read back for the
    // base URL.
    var server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    byte[] png = Files.readAllBytes(Game.png(gameDir, "picture.png", 40, 20));
    server.createContext("/picture.png", exchange -> {
      exchange.sendResponseHeaders(200, png.length);
      exchange.getResponseBody().write(png);
      exchange.close();
    });
    server.createContext("/text", exchange -> {
      exchange.sendResponseHeaders(200, 5);
      exchange.getResponseBody().write("hello".getBytes());
      exchange.close();
    });
    server.createContext("/moved", exchange -> {
      exchange.getResponseHeaders().add("Location", "/picture.png");
      // A 302 with length -1 sends no body; loading /moved must follow Location to reach the 40 x
      // 20 picture.
      exchange.sendResponseHeaders(302, -1);
      exchange.close();
    });
    server.start();
    String base = "http://127.0.0.1:" + server.getAddress().getPort();
    try (var game = studio(gameDir)) {
      game.run("type " + base + "/moved", "click Load");
      game.until("40 x 20", "screen");
      // Each error case first closes and reopens the studio so the status line comes from that
      // load alone; the ftp URL is refused by scheme.
      game.run("key escape", "use 0 64 0", "tick 2", "type ftp://127.0.0.1/picture.png", "click Load");
      game.until("Error: Use a public HTTP or HTTPS image URL", "screen");
      // No context is registered for /missing.png, so the server answers 404.
      game.run("key escape", "use 0 64 0", "tick 2", "type " + base + "/missing.png", "click Load");
      game.until("Error: Image URL returned HTTP 404", "screen");
      game.run("key escape", "use 0 64 0", "tick 2", "type " + base + "/text", "click Load");
      game.until("Error: Use a PNG, JPEG, GIF or BMP image, or a video", "screen");
    } finally {
      server.stop(0);
    }
  }

  @Test
  void clipboardAndFilesImportThroughTheDesktopHelper() throws Exception {
    // Skipped unless an X display and both tools are present, since the clipboard and file chooser
    // are real desktop windows.
    assumeTrue(System.getenv("DISPLAY") != null && Files.isExecutable(Path.of("/usr/bin/xclip")) && Files.isExecutable(Path.of("/usr/bin/xdotool")),
        "needs an X display with xclip and xdotool");
    var picture = Game.png(gameDir, "picture.png", 48, 24);
    // xclip keeps serving the clipboard while it runs, so it is destroyed only after the studio
    // has read the 48 x 24 picture, and again in finally.
    var clipboard = new ProcessBuilder("xclip", "-selection", "clipboard", "-t", "image/png", "-i", picture.toString()).start();
    try (var game = studio(gameDir)) {
      game.run("click Clipboard");
      game.until("48 x 24", "screen");
      clipboard.destroy();
      clipboard.waitFor(5, TimeUnit.SECONDS);
      Game.png(gameDir, "chosen.png", 30, 10);
      game.run("click Files");
      String window = "";
      // Polls for the chooser window by title, up to 100 tries of 100 ms; a blank result means it
      // is not open yet.
      for (int i = 0; i < 100 && window.isBlank(); i++) {
        Thread.sleep(100);
        window = new String(new ProcessBuilder("xdotool", "search", "--name", "Choose an image").start().getInputStream().readAllBytes()).strip();
      }
      // The extra second lets the window settle; the first matching window id then gets a click
      // for focus, the typed path and Return.
      Thread.sleep(1000);
      String id = window.lines().findFirst().orElseThrow();
      new ProcessBuilder("xdotool", "mousemove", "--window", id, "10", "10", "click", "1").start().waitFor();
      Thread.sleep(300);
      new ProcessBuilder("xdotool", "type", "--delay", "20", gameDir.resolve("chosen.png").toString()).start().waitFor();
      new ProcessBuilder("xdotool", "key", "Return").start().waitFor();
      game.until("30 x 10", "screen");
    } finally {
      clipboard.destroy();
    }
  }

  @Test
  void layoutAndEffectsAreAppliedAsSettings() throws Exception {
    try (var game = studio(gameDir)) {
      game.run("drop " + Game.png(gameDir, "picture.png", 64, 64));
      game.until("Ready to apply", "screen");
      // One + step gives zoom 1.25, the drag moves the focus, and the toggles turn RGB subpixels
      // on and emissive off, all before anything is applied.
      var output = game.run("click Crop", "click +", "drag 500 250 -40 0", "click RGB subpixels", "click Emissive", "screen");
      assertTrue(output.contains("\"Crop 1.25x\"") && output.contains("button \"RGB subpixels  ON\"") && output.contains("button \"Emissive   OFF\""), output);
      game.run("click Apply image");
      game.until("Media saved to this world", "screen");
      output = game.run("inspect 0 64 0");
      // With emissive off the block state drops to light 0, while the tile data keeps COVER fit,
      // RGB on and the shifted focus.
      assertTrue(output.contains("emissive=false,facing=south] light 0"), output);
      assertTrue(output.contains("fit:\"COVER\",rgb:true,emissive:false,focusX:0.58") && output.contains("zoom:1.25f"), output);
      output = game.run("click Reset", "click Stretch", "screen");
      assertTrue(output.contains("\"Fill display\""), output);
      // At a 500 x 300 window the source buttons stay present, and the layout section shows either
      // its marked tab or its Crop control.
      output = game.run("window 500 300", "screen", "click Layout", "screen");
      assertTrue(output.contains("button \"Source\"") && output.contains("button \"Files\""), output);
      assertTrue(output.contains("button \"[Layout]\"") || output.contains("button \"Crop\""), output);
    }
  }

  @Test
  void settingsOnlyAndClearingAreConfirmed() throws Exception {
    try (var game = studio(gameDir)) {
      // The 20-tick pauses keep each apply clear of the edit cooldown that editsNeedTheWandAndTime
      // runs into.
      game.run("drop " + Game.png(gameDir, "picture.png", 16, 16), "tick 20", "click Apply image");
      game.until("Media saved to this world", "screen");
      // Changing only the fit and applying again saves settings without new media.
      game.run("tick 20", "click Stretch", "click Apply image");
      game.until("Display settings saved", "screen");
      var output = game.run("tick 20", "click Clear display", "screen");
      assertTrue(output.contains("button \"Confirm clear\""), output);
      game.run("click Confirm clear");
      game.until("Display cleared", "screen");
      // A cleared tile keeps its block, but its image field is empty and its light is 0.
      assertTrue(game.run("inspect 1 64 0").contains("emissive=false,facing=south] light 0 data {image:\"\""));
    }
  }

  @Test
  void editsNeedTheWandAndTime() throws Exception {
    try (var game = studio(gameDir)) {
      game.run("hold empty", "click Apply image");
      var output = game.run("drop " + Game.png(gameDir, "picture.png", 16, 16));
      game.until("Ready to apply", "screen");
      // Still holding nothing, so the apply is refused with the wand and distance message.
      game.run("click Apply image");
      game.until("Error: Hold the Image Wand and stand within 8 blocks", "screen");
      game.run("hold imageblock:image_wand", "click Apply image");
      game.until("Media saved to this world", "screen");
      // Two applies one tick apart: the second falls inside the cooldown and is refused.
      game.run("click Apply image", "tick 1", "click Apply image");
      output = game.until("Error: Wait before editing again", "screen");
      assertTrue(output.contains("Error: Wait before editing again"), output);
    }
  }
}
