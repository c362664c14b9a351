/*
 * Runs the real client in this JVM through the Fabric launcher and checks client-side state
 * directly: the studio's extension hook, what leaving a world clears, and how a display entity
 * reads bad saved data. All tests share one static session and one output buffer, so run clears
 * the buffer before each batch, and tests build their walls at different x.
 */
package dev.imageblock.display.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.imageblock.display.AudioSettings;
import dev.imageblock.display.DisplayEntity;
import dev.imageblock.display.Game;
import dev.imageblock.display.ImageBlockMod;
import dev.imageblock.display.ImageSettings;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.loader.impl.launch.knot.KnotClient;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.session.GameSession;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The game in this JVM, started by the Fabric launcher: the studio's extension call, leaving (job 21), saved values (job 20). */
class ClientStateTest {
  @TempDir static Path gameDir;
  static GameSession game;
  static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();

  @BeforeAll
  static void start() throws Exception {
    // Launch output goes to OUT with auto flush, so each run can read what its commands printed.
    game = KnotClient.launch(gameDir, false, new PrintStream(OUT, true));
  }

  static String run(String... commands) {
    OUT.reset();
    for (String command : commands) game.execute(command);
    return OUT.toString();
  }

  /**
   * Places cubes at x and x + 1, selects them as one 2 x 1 display with two sneaking uses, then
   * uses the first block without sneaking to open the studio.
   */
  static String wall(int x) {
    return run("at " + x + ".5 64 3.5 north", "place imageblock:display_cube " + x + " 64 0 south", "place imageblock:display_cube " + (x + 1)
        + " 64 0 south", "hold imageblock:image_wand", "sneak on", "use " + x + " 64 0", "tick 2", "use " + (x + 1) + " 64 0", "tick 2",
        "sneak off", "use " + x + " 64 0", "tick 2");
  }

  @Test
  void studioActionShowsFollowsTheBusyStateAndRuns() throws Exception {
    wall(0);
    // The open screen is the studio, so the extension button can be added to it directly.
    var editor = (ImageEditor) Minecraft.getInstance().gui.screen();
    var runs = new AtomicInteger();
    editor.addStudioAction("Extra", runs::incrementAndGet);
    var output = run("click Crop", "screen");
    // The trailing newline rules out the inactive form of the button line.
    assertTrue(output.contains("button \"Extra\"\n"), output);
    output = run("drop " + Game.png(gameDir, "busy.png", 8, 8), "screen");
    assertTrue(output.contains("button \"Extra\" (inactive)"), output);
    // Polls up to 40 times, 5 ticks each, until the import ends and the button is active again.
    for (int i = 0; i < 40 && !run("screen").contains("button \"Extra\"\n"); i++) run("tick 5");
    run("click Extra");
    assertEquals(1, runs.get());
  }

  @Test
  void leavingResetsTheClientAndForgetsTheFirstCorner() throws Exception {
    wall(10);
    run("drop " + Game.png(gameDir, "leave.png", 8, 8));
    // Each pass ticks 5, then either clicks Apply on the third pass or runs tick 0 as a
    // placeholder, until the save message shows.
    for (int i = 0; i < 40 && !run("screen").contains("Media saved"); i++) run("tick 5", i == 2 ? "click Apply image" : "tick 0");
    var hash = ((DisplayEntity) Minecraft.getInstance().level.getBlockEntity(new BlockPos(10, 64, 0))).image;
    assertNotNull(ClientImages.get(hash));
    // One sneaking use sets only the first corner; looking at the next block and extracting makes
    // the selection view report stage FIRST.
    run("key escape", "sneak on", "use 10 64 0", "tick 2", "look 11 64 0");
    game.execute("tick 1");
    WandSelection.extract();
    assertEquals("FIRST", WandSelection.view().stage().name());
    assertTrue(!LoadedDisplays.all().isEmpty());

    // Leaving must drop the client image, the loaded displays and the selection text.
    run("leave");
    assertNull(ClientImages.get(hash));
    assertTrue(LoadedDisplays.all().isEmpty());
    assertEquals("", WandSelection.view().text());
    // Back in as Player, one sneaking use on 11 64 0 does not finish a selection with the
    // forgotten corner, so the 2 x 1 layout is unchanged.
    var output = run("player Player", "at 10.5 64 3.5 north", "hold imageblock:image_wand", "sneak on", "use 11 64 0", "tick 2", "inspect 11 64 0");
    assertTrue(output.contains("column:1,row:0,width:2,height:1"), output);
  }

  @Test
  void invalidSavedValuesFallBackToDefaults() {
    var entity = new DisplayEntity(new BlockPos(0, 0, 0), ImageBlockMod.CUBE.defaultBlockState());
    var tag = new CompoundTag();
    tag.putString("image", "a".repeat(64));
    tag.putString("fit", "SIDEWAYS");
    tag.putInt("audioVolume", 400);
    tag.putString("owner", "nobody");
    tag.putInt("width", 3);
    tag.putInt("height", 2);
    tag.putInt("column", 7);
    tag.putInt("row", -1);
    // Each bad value falls back: fit and volume reset their settings to defaults, the owner is
    // dropped, and column and row are clamped into the 3 x 2 layout.
    entity.loadWithComponents(tag, HolderLookup.Provider.BUILT_IN);
    assertEquals(ImageSettings.DEFAULT, entity.settings);
    assertEquals(AudioSettings.DEFAULT, entity.audioSettings);
    assertNull(entity.owner);
    assertEquals(2, entity.column);
    assertEquals(0, entity.row);

    // An image that is not a hash clears the image and collapses the layout to a single tile.
    tag.putString("image", "../not-a-hash");
    entity.loadWithComponents(tag, HolderLookup.Provider.BUILT_IN);
    assertEquals("", entity.image);
    assertEquals(1, entity.width);
    assertEquals(0, entity.column);
  }
}
