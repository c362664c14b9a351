/*
 * End-to-end rendering tests that drive a separate game process through Game's text commands and
 * match exact lines from its render, texture, screen and hud output. Each test starts a fresh
 * game, builds a wall with Game.display and usually shows a generated gradient PNG. It then checks
 * quad geometry and UVs, dumped texture pixels, settings saved to the config file, and the wand's
 * outline gizmos and HUD text.
 */
package dev.imageblock.display;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 12, 16, 17, 18 and 19 on Fabric, through the game session. */
class DrawingTest {
  /**
   * JUnit gives each test method a new empty directory, so no cache or config carries over between
   * tests.
   */
  @TempDir Path gameDir;

  private static String texture(String render) {
    // The capture group takes the runtime texture id out of the parentheses. The character class
    // allows hex digits plus the letters of the "_rgb" suffix.
    var matcher = Pattern.compile("\\((imageblock:runtime/[0-9a-f_rgb]+)\\)").matcher(render);
    assertTrue(matcher.find(), render);
    return matcher.group(1);
  }

  @Test
  void eachTileDrawsItsPartOfTheImageFromAMipmappedTexture() throws Exception {
    try (var game = Game.start(gameDir)) {
      game.display("imageblock:display_cube", 2, 1);
      var picture = Game.png(gameDir, "picture.png", 64, 32);
      game.show(picture);
      var output = game.render();
      assertTrue(output.contains("block 0, 64, 0 quad entity_translucent_emissive(imageblock:runtime/"), output);
      // The left tile's quad spans x 0 to 1 with u 0 to 0.5. v runs only 0 to 0.5 because the 64 x
      // 32 image fills the top half of a 64 x 64 texture.
      assertTrue(output.contains("(0.000 64.000 1.000 uv 0.0000 0.5000) (1.000 64.000 1.000 uv 0.5000 0.5000) (1.000 65.000 1.000 uv 0.5000 0.0000)"
          + " (0.000 65.000 1.000 uv 0.0000 0.0000) color #FFFFFFFF light 0x00F000F0"), output);
      // The right tile continues the image with u from 0.5 to 1.
      assertTrue(output.contains("(1.000 64.000 1.000 uv 0.5000 0.5000) (2.000 64.000 1.000 uv 1.0000 0.5000)"), output);
      output = game.run("texture " + texture(output) + " " + gameDir.resolve("level0.png"));
      // A 64 x 64 texture has seven levels: 64, 32, 16, 8, 4, 2 and 1.
      assertTrue(output.contains("(64 x 64, 7 mip levels)"), output);
      var drawn = ImageIO.read(gameDir.resolve("level0.png").toFile());
      var source = ImageIO.read(picture.toFile());
      // The sampled pixels lie inside the image's 64 x 32 area of the level-0 dump and must equal
      // the source exactly.
      for (int[] at : new int[][] {{0, 0}, {63, 0}, {20, 31}}) assertEquals(source.getRGB(at[0], at[1]), drawn.getRGB(at[0], at[1]));

      game.run("use 0 64 0", "tick 2", "click RGB subpixels", "click Apply image");
      game.until("Display settings saved", "screen");
      // Alternating render and tick gives the game frames in which to build the subpixel texture
      // that until then waits for.
      output = game.run("key escape", "tick 5", "render", "tick 5", "render", "tick 5");
      output = game.until("_rgb)", "render");
      // Starting 90 characters before the first "_rgb)" makes the regex's first match the _rgb
      // texture instead of an earlier one.
      output = game.run("texture " + texture(output.substring(output.indexOf("_rgb)") - 90)) + " " + gameDir.resolve("rgb.png"));
      // 192 is three times 64, and halving gives eight levels: 192, 96, 48, 24, 12, 6, 3 and 1.
      assertTrue(output.contains("(192 x 192, 8 mip levels)"), output);
      var rgb = ImageIO.read(gameDir.resolve("rgb.png").toFile());
      int red = rgb.getRGB(30, 15), green = rgb.getRGB(31, 15), blue = rgb.getRGB(32, 15);
      // In three neighbouring columns, red is strongest in the first, green in the second and blue
      // in the third.
      assertTrue((red >> 16 & 255) > (green >> 16 & 255) && (green >> 8 & 255) > (red >> 8 & 255) && (blue & 255) > (green & 255));
    }
  }

  @Test
  void settingsScreenPreviewsSavesAndRestores() throws Exception {
    try (var game = Game.start(gameDir)) {
      game.display("imageblock:display_cube", 1, 1);
      game.show(Game.png(gameDir, "picture.png", 16, 16));
      game.render();
      var output = game.run("use 0 64 0", "tick 2", "click Settings", "slide Emissive 0.5", "render");
      // A brightness of 0.5 shows as 0x80 in each colour channel of the vertex colour.
      assertTrue(output.contains("color #FF808080 light 0x00F000F0"), output);
      // Cancel discards the preview, so reopening shows 100% again.
      output = game.run("click Cancel", "screen", "click Settings", "screen");
      assertTrue(output.contains("screen ImageEditor") && output.contains("slider \"Emissive brightness   100%\""), output);
      output = game.run("slide Emissive 0.25", "click Reset", "screen", "slide Emissive 0.4", "click Save", "screen");
      assertTrue(output.contains("slider \"Emissive brightness   100%\"") && output.contains("screen ImageEditor"), output);
      // The saved slider position is written to the config as a whole percent.
      assertTrue(Files.readString(gameDir.resolve("config/imageblock.properties")).contains("emissiveBrightness=40"));
    }
    // A second game in the same directory must load 40% from that file.
    try (var game = Game.start(gameDir)) {
      var output = game.run("modmenu imageblock", "screen");
      assertTrue(output.contains("screen DisplaySettingsScreen \"Image Block settings\"") && output.contains("\"Emissive brightness   40%\""), output);
      assertTrue(game.run("click Cancel", "screen").contains("screen none"));
    }
  }

  @Test
  void wandShowsTheDisplayAndTheCandidateRectangle() throws Exception {
    try (var game = Game.start(gameDir)) {
      game.display("imageblock:display_cube", 2, 1);
      game.run("place imageblock:display_plane 2 64 0 south", "place imageblock:display_cube 3 64 0 south");
      var output = game.run("look 1 64 0", "render", "hud");
      assertTrue(output.contains("\"DISPLAY 2 x 1\""), output);
      // The outline sits at z 1.001, just in front of the wall's south face at z 1.
      assertTrue(output.contains("gizmo rect (0.000, 65.000, 1.001) (2.000, 65.000, 1.001) (2.000, 64.000, 1.001) (0.000, 64.000, 1.001) stroke #FF62EFA5"), output);
      output = game.run("sneak on", "use 0 64 0", "tick 2", "look 1 64 0", "render", "hud");
      assertTrue(output.contains("stroke #FF56DDFF") && output.contains("(2.000, 64.000, 1.001) (0.000, 64.000, 1.001) stroke #FFFFCD57"), output);
      assertTrue(output.contains("\"POS1 0, 64, 0 | POS2 1, 64, 0 | 2 x 1\""), output);
      output = game.run("look 3 64 0", "render", "hud");
      // Looking at x 3 stretches the candidate to x 0 to 4, and the HUD reports it as invalid.
      assertTrue(output.contains("(4.000, 64.000, 1.001) (0.000, 64.000, 1.001) stroke #FFFF6677") && output.contains("\"Invalid rectangle | RMB: cancel/edit\""), output);
      output = game.run("hold empty", "render", "hud");
      // Once the wand is no longer held, both the gizmo and the position text disappear.
      assertTrue(!output.contains("gizmo") && !output.contains("POS1"), output);
    }
  }

  @Test
  void wandItemDrawsItsMesh() throws Exception {
    try (var game = Game.start(gameDir)) {
      var output = game.run("hold imageblock:image_wand", "render");
      assertTrue(output.contains("item imageblock:image_wand special model imageblock:wand extents (0.438 0.000 0.438) .. (0.563 0.875 0.563)"), output);
      assertEquals(6, output.lines().filter(line -> line.startsWith("  item quad entity_cutout(imageblock:textures/item/image_wand.png)")).count(), output);
    }
  }
}
