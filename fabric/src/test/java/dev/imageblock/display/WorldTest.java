/*
 * Checks the blocks, their placement and wand selection through the scripted session, reading
 * results from the creative, inspect and overlay output. Selection is a sneaking use on two corner
 * blocks; tests then inspect tile data for the layout fields and the owner.
 */
package dev.imageblock.display;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 3, 4, 5 and 20 on Fabric, through the game session, and the selection's error paths. */
class WorldTest {
  @TempDir Path gameDir;

  @Test
  void creativeTabHoldsTheWandAndTheDisplays() throws Exception {
    try (var game = Game.start(gameDir)) {
      // The text block must appear in the creative dump exactly, so entry order and indentation
      // matter.
      assertTrue(game.run("creative").contains("""
          tab imageblock:imageblock "Image Block" icon imageblock:image_wand
            imageblock:image_wand "Image Wand"
            imageblock:display_cube "Display Cube"
            imageblock:display_plane "Display Plane"
          """));
    }
  }

  @Test
  void placedDisplaysFaceThePlayerAndBelongToThem() throws Exception {
    try (var game = Game.start(gameDir)) {
      // Sneaking while placing the second cube gives it facing up; the plane faces east as asked.
      var output = game.run("at 0.5 64 3.5 north", "place imageblock:display_cube 0 64 0 south", "sneak on",
          "place imageblock:display_cube 1 64 0 up", "sneak off", "place imageblock:display_plane 2 64 0 east", "inspect 0 64 0");
      assertTrue(output.contains("-> imageblock:display_cube[emissive=false,facing=south]"), output);
      assertTrue(output.contains("-> imageblock:display_cube[emissive=false,facing=up]"), output);
      assertTrue(output.contains("-> imageblock:display_plane[emissive=false,facing=east]"), output);
      // A fresh block has no image and records the placing player as owner.
      assertTrue(output.contains("light 0 data {image:\"\",owner:\"a01e3843-e521-3998-958a-f459800e4d11\""), output);
    }
  }

  @Test
  void wandSelectsADisplayAndReleasesOverlappingOnesWhole() throws Exception {
    try (var game = Game.start(gameDir)) {
      game.display("imageblock:display_cube", 2, 2);
      var output = game.run("inspect 1 64 0");
      // Rows count from the top: block 1 64 0 is on the lower row of the 2 x 2 wall and reports
      // column 1, row 1.
      assertTrue(output.contains("column:1,row:1,width:2,height:2"), output);
      // Two sneaking uses on the same block select a 1 x 1 display there; the 2 x 2 display it
      // overlapped is released whole, so even tile 1 64 0 returns to default settings.
      output = game.run("sneak on", "use 0 65 0", "tick 2", "use 0 65 0", "tick 2", "inspect 0 65 0", "inspect 1 64 0");
      assertTrue(output.contains("column:0,row:0,width:1,height:1"), output);
      assertTrue(output.contains("displayId:\"\",audio:false,audioVolume:100,audioRange:0,fit:\"CONTAIN\",rgb:false,emissive:true,"
          + "focusX:0.5f,focusY:0.5f,zoom:1.0f,column:0,row:0,width:1,height:1"), output);
    }
  }

  @Test
  void selectionErrorsComeBackAsOverlayMessages() throws Exception {
    try (var game = Game.start(gameDir)) {
      game.run("at 0.5 64 3.5 north", "place imageblock:display_cube 0 64 0 south", "place imageblock:display_plane 1 64 0 south",
          "place imageblock:display_cube 0 64 -1 south", "hold imageblock:image_wand", "sneak on");
      // Mixing a cube and a plane in one rectangle is refused.
      var output = game.run("use 0 64 0", "tick 2", "use 1 64 0", "tick 2");
      assertTrue(output.contains("[overlay] Fill the rectangle with display blocks of the same type and facing"), output);
      // 0 64 -1 lies behind the first corner, not on its display plane.
      output = game.run("use 0 64 -1", "tick 2");
      assertTrue(output.contains("[overlay] Select a rectangle on one display plane"), output);
      output = game.run("player Bob", "at 0.5 64 3.5 north", "hold imageblock:image_wand", "sneak on", "use 0 64 0", "tick 2");
      assertTrue(output.contains("[overlay] Only the display owner or an operator can edit it"), output);
      // As an operator Bob can select the display, and no overlay appears.
      output = game.run("player Bob op", "use 0 64 0", "tick 2", "use 0 64 0", "tick 2", "inspect 0 64 0");
      assertTrue(output.contains("width:1,height:1") && output.contains("displayId:\"") && !output.contains("[overlay]"), output);
      // Twelve blocks away is beyond the 8-block reach.
      output = game.run("at 0.5 64 12.5 north", "use 0 64 0", "tick 2");
      assertTrue(output.contains("[overlay] Hold the Image Wand and stand within 8 blocks"), output);
    }
  }

  @Test
  void displaysSurviveSavingAndReloading() throws Exception {
    try (var game = Game.start(gameDir)) {
      game.display("imageblock:display_cube", 2, 1);
      var png = Game.png(gameDir, "picture.png", 64, 32);
      game.run("use 0 64 0", "tick 2", "drop " + png);
      game.until("Ready to apply", "screen");
      game.run("click Crop", "click Apply image");
      game.until("Media saved to this world", "screen");
      var before = game.run("inspect 1 64 0");
      var after = game.run("reload", "tick 2", "inspect 1 64 0");
      assertTrue(before.contains("fit:\"COVER\"") && before.contains("width:2"), before);
      // Skips the first line of the earlier dump and requires the rest to end the dump taken after
      // reload.
      assertTrue(after.endsWith(before.substring(before.indexOf('\n') + 1)), before + after);
    }
  }
}
