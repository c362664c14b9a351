/*
 * Starts one NeoForge client for the whole class and drives it with text commands, checking what
 * the session prints. start captures the launch log once, before any test runs. After that, run
 * clears the shared output buffer, executes the commands in order and returns only what they
 * printed. until polls a probe command between batches of ticks. All tests share the game session
 * and its world, so each test places its display at its own x position. The picture is written
 * into the game folder. The video clip is read from the Fabric module's test resources through a
 * path relative to the working directory.
 */
package dev.imageblock.display.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.imageblock.display.ImageBlockMod;
import dev.imageblock.display.SelectionFeedback;
import dev.imageblock.display.Wire;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.special.SpecialModelRenderers;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.session.GameSession;
import net.minecraft.session.Network;
import net.neoforged.fml.startup.Client;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 2 and the NeoForge-specific paths: payloads through the registrar, the HUD layer, the sound's stream. */
class NeoForgeTest {
  @TempDir static Path gameDir;
  static GameSession game;
  static String startup;
  /**
   * Shared by the launch and every run call; run resets it, so its contents are only ever the
   * latest output.
   */
  static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
  /**
   * Resolved against the working directory when the class loads, so the tests must run from a
   * folder that is a sibling of fabric.
   */
  static final Path CLIP = Path.of("../fabric/src/test/resources/media/clip.mp4").toAbsolutePath();

  @BeforeAll
  static void start() throws Exception {
    game = Client.launch(gameDir, false, new PrintStream(OUT, true));
    // Copied before any test resets OUT, so the entrypoint checks can still see the launch
    // messages.
    startup = OUT.toString();
  }

  static String run(String... commands) {
    // The reset drops output left by earlier commands, so callers can look for text without
    // matching stale output.
    OUT.reset();
    for (String command : commands) game.execute(command);
    return OUT.toString();
  }

  static String until(String text, String... probe) {
    String output = "";
    // Up to 60 rounds of 10 ticks, which is 600 ticks, stopping as soon as the probe output
    // contains the text. Each round keeps only the latest probe's output, because run resets the
    // buffer.
    for (int i = 0; i < 60 && !output.contains(text); i++) {
      game.execute("tick 10");
      output = run(probe);
    }
    // The last probe output becomes the failure message, so a timeout shows what the screen said
    // instead.
    assertTrue(output.contains(text), output);
    return output;
  }

  @Test
  void launcherRegistersTheModsContentThroughTheModBus() {
    assertTrue(startup.contains("constructing @Mod " + NeoForgeEntry.class.getName()), startup);
    assertTrue(startup.contains("constructing @Mod " + NeoForgeClientEntry.class.getName()), startup);
    assertEquals(ImageBlockMod.CUBE, BuiltInRegistries.BLOCK.getOptional(ImageBlockMod.id("display_cube")).orElseThrow());
    assertEquals(ImageBlockMod.PLANE, BuiltInRegistries.BLOCK.getOptional(ImageBlockMod.id("display_plane")).orElseThrow());
    assertEquals(ImageBlockMod.PLANE.asItem(), BuiltInRegistries.ITEM.getOptional(ImageBlockMod.id("display_plane")).orElseThrow());
    assertEquals(ImageBlockMod.WAND, BuiltInRegistries.ITEM.getOptional(ImageBlockMod.id("image_wand")).orElseThrow());
    assertEquals(ImageBlockMod.DISPLAY_ENTITY, BuiltInRegistries.BLOCK_ENTITY_TYPE.getOptional(ImageBlockMod.id("display")).orElseThrow());
    // The listing must show the wand as the tab's icon and, with its name, as the tab's first
    // entry.
    assertTrue(run("creative").contains("tab imageblock:imageblock \"Image Block\" icon imageblock:image_wand\n  imageblock:image_wand \"Image Wand\""));
    assertTrue(Network.serverHandles(Wire.TYPE.id()) && Network.clientHandles(Wire.TYPE.id()) && Network.clientHandles(SelectionFeedback.TYPE.id()));
    assertTrue(BlockEntityRenderers.has(ImageBlockMod.DISPLAY_ENTITY));
    assertTrue(SpecialModelRenderers.ID_MAPPER.get(ImageBlockMod.id("wand")) != null);
  }

  @Test
  void studioPayloadsTravelBothWaysAndTheHudShowsTheDisplay() throws Exception {
    // The player stands at x 0.5, z 3.5 facing north, toward a cube at 0 64 0 that faces south.
    // Using the wand on it opens the studio screen, and the screen is read after 2 ticks.
    run("at 0.5 64 3.5 north", "place imageblock:display_cube 0 64 0 south", "hold imageblock:image_wand", "use 0 64 0", "tick 2");
    assertTrue(run("screen").contains("\"1 x 1 DISPLAY\""));
    run("drop " + picture());
    // Waits for the dropped picture to load before pressing Apply.
    until("Ready to apply", "screen");
    run("click Apply image");
    until("Media saved to this world", "screen");
    // The applied display must report light 15 when inspected.
    assertTrue(run("inspect 0 64 0").contains("light 15"));
    var output = run("key escape", "look 0 64 0", "render", "hud");
    // After the screen closes and the player looks at the cube, the HUD must show the display's
    // size label and the exact stroke colour.
    assertTrue(output.contains("\"DISPLAY 1 x 1\"") && output.contains("stroke #FF62EFA5"), output);
  }

  @Test
  void videoSoundStreamsThroughSoundInstanceGetStream() {
    // Placed at x 10 so it stays apart from the cube at x 0 that the other test places in the same
    // shared world.
    run("at 10.5 64 3.5 north", "place imageblock:display_cube 10 64 0 south", "hold imageblock:image_wand", "use 10 64 0", "tick 2", "drop " + CLIP);
    until("audio available", "screen");
    run("click Sound", "tick 40", "click Apply image");
    until("Media saved to this world", "screen");
    // After 5 more ticks, the sounds command reads 4410 bytes from each playing sound's stream.
    var output = run("key escape", "tick 5", "sounds 4410");
    // 10.50 and 64.50 are the centre of block 10 64 0 in x and y, and z 1.02 lies just beyond the
    // block's south face at z 1.
    var peak = Pattern.compile("sound imageblock:video_loop at \\(10.50, 64.50, 1.02\\) volume 1.000 range 96 read 4410 bytes peak (\\d+)").matcher(output);
    // A peak above 1000 shows that the stream delivered non-silent samples, not only that a stream
    // was opened.
    assertTrue(peak.find() && Integer.parseInt(peak.group(1)) > 1000, output);
  }

  static Path picture() throws Exception {
    var file = gameDir.resolve("picture.png");
    // A 20 by 10 TYPE_INT_RGB image starts with every pixel zero, so the file is an all-black PNG.
    // Each call overwrites the same file.
    ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", file.toFile());
    return file;
  }
}
