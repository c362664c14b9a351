/*
 * Checks what the client draws for a 2 x 1 display by reading quads from render dumps, with the
 * client launched in this JVM. Setup builds the wall once and registers two flat 100 x 100 images.
 * show writes an image and settings into every tile on the server side and renders until the
 * second tile's quad uses the expected texture. Quad strings list corner positions with their uv,
 * so each assertion pins which part of the image a tile shows.
 */
package dev.imageblock.display.client;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.imageblock.display.DisplayEntity;
import dev.imageblock.display.ImageFiles;
import dev.imageblock.display.ImageSettings;
import dev.imageblock.display.Surface;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Random;

import net.fabricmc.loader.impl.launch.knot.KnotClient;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.session.GameSession;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What each tile draws per fit, zoom and focus; emissive light and colour; the texture memory budget. */
class DrawingRulesTest {
  @TempDir static Path gameDir;
  static GameSession game;
  static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
  static ImageFiles.Image square, clear;

  @BeforeAll
  static void start() throws Exception {
    game = KnotClient.launch(gameDir, false, new PrintStream(OUT, true));
    // Builds and selects the 2 x 1 wall at x 0 and 1, ending with an empty hand.
    for (String command : new String[] {"at 0.5 64 3.5 north", "place imageblock:display_cube 0 64 0 south", "place imageblock:display_cube 1 64 0 south",
        "hold imageblock:image_wand", "sneak on", "use 0 64 0", "tick 2", "use 1 64 0", "tick 2", "hold empty"}) game.execute(command);
    // One opaque square and one with alpha 0x80 in the same colour; the second later selects the
    // translucent render type.
    square = ImageFiles.normalize(image(100, 100, 0xFF336699));
    clear = ImageFiles.normalize(image(100, 100, 0x80336699));
    ClientImages.put(square);
    ClientImages.put(clear);
  }

  static BufferedImage image(int width, int height, int argb) {
    var image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    for (int x = 0; x < width; x++) for (int y = 0; y < height; y++) image.setRGB(x, y, argb);
    return image;
  }

  /** Shows the image on the 2 x 1 display with these settings and returns the frame drawn once its texture is ready. */
  static String show(ImageFiles.Image image, ImageSettings settings) {
    var level = game.server().overworld();
    var surface = Surface.find(level, new BlockPos(0, 64, 0));
    // Writes the same hash and settings into every tile of the surface found from 0 64 0.
    for (BlockPos tile : surface.tiles()) ((DisplayEntity) level.getBlockEntity(tile)).apply(image.hash(), settings, surface, null);
    for (int i = 0; i < 100; i++) {
      OUT.reset();
      game.execute("tick 1");
      game.execute("render");
      // Ready once the frame has a quad for block 1 64 0 naming the texture: the plain hash, or
      // the _rgb variant when RGB subpixels are on; gives up after 100 ticks.
      if (OUT.toString().contains("block 1, 64, 0 quad") && OUT.toString().contains(settings.rgb() ? "_rgb)" : image.hash() + ")")) return OUT.toString();
    }
    throw new AssertionError("No quads drawn: " + OUT);
  }

  static void assertQuad(String frame, String expected) {
    assertTrue(frame.contains(expected), frame);
  }

  @Test
  void eachTileShowsItsPartOfTheImagePerFitZoomAndFocus() {
    var frame = show(square, new ImageSettings(ImageSettings.Fit.CONTAIN, false, true, .5F, .5F, 1));
    // CONTAIN fits the square into 1 block of the 2-wide face, centred at x 0.5 to 1.5, so tile 0
    // draws u 0 to 0.5 and tile 1 draws u 0.5 to 1.
    assertQuad(frame, "(0.500 64.000 1.000 uv 0.0000 1.0000) (1.000 64.000 1.000 uv 0.5000 1.0000)");
    assertQuad(frame, "(1.000 64.000 1.000 uv 0.5000 1.0000) (1.500 64.000 1.000 uv 1.0000 1.0000)");
    // COVER scales the square to 2 x 2 blocks; focus y 0 keeps the top half, v 0 to 0.5, and tile
    // 0 gets u 0 to 0.5.
    frame = show(square, new ImageSettings(ImageSettings.Fit.COVER, false, true, .5F, 0, 1));
    assertQuad(frame, "(0.000 64.000 1.000 uv 0.0000 0.5000) (1.000 64.000 1.000 uv 0.5000 0.5000) (1.000 65.000 1.000 uv 0.5000 0.0000)");
    // Zoom 2 halves the COVER window from u 1 by v 0.5 to u 0.5 by v 0.25; focus 1, 1 moves it to
    // u 0.5 to 1 and v 0.75 to 1, so tile 0 takes u 0.5 to 0.75.
    frame = show(square, new ImageSettings(ImageSettings.Fit.COVER, false, true, 1, 1, 2));
    assertQuad(frame, "(0.000 64.000 1.000 uv 0.5000 1.0000) (1.000 64.000 1.000 uv 0.7500 1.0000) (1.000 65.000 1.000 uv 0.7500 0.7500)");
    // STRETCH spreads the whole image over both tiles: tile 1 draws u 0.5 to 1 and the full v.
    frame = show(square, new ImageSettings(ImageSettings.Fit.STRETCH, false, true, .5F, .5F, 1));
    assertQuad(frame, "(1.000 64.000 1.000 uv 0.5000 1.0000) (2.000 64.000 1.000 uv 1.0000 1.0000) (2.000 65.000 1.000 uv 1.0000 0.0000)");
  }

  @Test
  void emissiveTilesAreFullBrightInThePreferredColour() {
    // Brightness 60 gives 60% of 255, 153 or 0x99, per channel with light 0x00F000F0; a
    // non-emissive tile draws white in cutout with light 0x00F00000.
    DisplayPreferences.brightness(new EmissiveBrightness(60));
    var frame = show(square, new ImageSettings(ImageSettings.Fit.STRETCH, false, true, .5F, .5F, 1));
    assertQuad(frame, "block 0, 64, 0 quad entity_translucent_emissive(");
    assertQuad(frame, "color #FF999999 light 0x00F000F0");
    frame = show(square, new ImageSettings(ImageSettings.Fit.STRETCH, false, false, .5F, .5F, 1));
    assertQuad(frame, "block 0, 64, 0 quad entity_cutout(");
    assertQuad(frame, "color #FFFFFFFF light 0x00F00000");
    // The half-transparent image uses the translucent type even without emissive.
    frame = show(clear, new ImageSettings(ImageSettings.Fit.STRETCH, false, false, .5F, .5F, 1));
    assertQuad(frame, "block 0, 64, 0 quad entity_translucent(");
    // Restores the default so later tests in the shared session see normal brightness.
    DisplayPreferences.brightness(EmissiveBrightness.DEFAULT);
  }

  @Test
  void unusedTexturesAreReleasedOverTheMemoryBudget() throws Exception {
    // Fixed seed 7 gives the same noise each run; four 1024 x 1024 images go into the client
    // store.
    var random = new Random(7);
    var hashes = new ArrayList<String>();
    for (int i = 0; i < 4; i++) {
      var noise = new BufferedImage(1024, 1024, BufferedImage.TYPE_INT_RGB);
      for (int x = 0; x < 1024; x += 8) for (int y = 0; y < 1024; y += 8) noise.setRGB(x, y, random.nextInt());
      var image = ImageFiles.normalize(noise);
      ClientImages.put(image);
      hashes.add(image.hash());
    }
    var textures = Minecraft.getInstance().getTextureManager();
    // Requests the RGB texture of every image and extracts on each pass, up to 200 passes 20 ms
    // apart, until all four report ready.
    for (int i = 0; i < 200 && hashes.stream().anyMatch(hash -> !ClientImages.get(hash).ready(true)); i++) {
      for (String hash : hashes) ClientImages.get(hash).texture(hash, true);
      ClientImages.extract();
      Thread.sleep(20);
    }
    for (String hash : hashes) assertNotNull(textures.getTexture(Identifier.parse("imageblock:runtime/" + hash + "_rgb")));
    // Further extracts and a tick with nothing requesting the textures must release at least one
    // image, and a released image has no texture registered.
    for (int i = 0; i < 4; i++) ClientImages.extract();
    game.execute("tick 1");
    assertTrue(hashes.stream().anyMatch(hash -> ClientImages.get(hash) == null));
    for (String hash : hashes)
      if (ClientImages.get(hash) == null) assertNull(textures.getTexture(Identifier.parse("imageblock:runtime/" + hash + "_rgb")));
  }
}
