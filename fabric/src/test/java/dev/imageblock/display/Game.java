package dev.imageblock.display;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/** A game started the way the README starts it, driven through its commands. */
public final class Game implements AutoCloseable {
  /**
   * run() appends "tick 0", and the echo of that command marks the end of a batch's output; a
   * "tick 0" inside a batch would end the read early.
   */
  private static final String END = "> tick 0";
  private final Process process;
  private final Writer input;
  private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
  public final String startup;

  /**
   * Starts Fabric's Knot client in a child JVM on the test classpath, with stderr merged into
   * stdout, and queues each line so run() can wait with a timeout.
   */
  private Game(Path gameDir, Map<String, String> environment, List<String> extra) throws IOException {
    var command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Djoml.nounsafe=true",
        "-cp", System.getProperty("java.class.path"), "net.fabricmc.loader.impl.launch.knot.KnotClient", "--gameDir", gameDir.toString()));
    command.addAll(extra);
    var builder = new ProcessBuilder(command).redirectErrorStream(true);
    builder.environment().putAll(environment);
    process = builder.start();
    input = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
    Thread.ofVirtual().start(() -> {
      try (var reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
        for (String line; (line = reader.readLine()) != null; ) lines.add(line);
      } catch (IOException ignored) {
      }
    });
    // Holds everything printed before the first empty batch returns.
    startup = run();
  }

  public static Game start(Path gameDir, String... extra) throws IOException {
    return new Game(gameDir, Map.of(), List.of(extra));
  }

  /** A game whose PATH has no FFmpeg, so videos go through the Java decoder. */
  public static Game withoutFfmpeg(Path gameDir) throws IOException {
    return new Game(gameDir, Map.of("PATH", "/nonexistent"), List.of());
  }

  /** Runs the commands and returns what the game printed for them. */
  public String run(String... commands) throws IOException {
    for (String command : commands) input.write(command + "\n");
    input.write("tick 0\n");
    input.flush();
    var output = new StringBuilder();
    try {
      // Each line may take up to 60 s; a null poll means silence for that long and fails the test.
      for (String line; !END.equals(line = lines.poll(60, TimeUnit.SECONDS)); ) {
        if (line == null) fail("The game stopped answering; it printed:\n" + output);
        output.append(line).append('\n');
      }
    } catch (InterruptedException interrupted) {
      throw new IOException(interrupted);
    }
    return output.toString();
  }

  /** Ticks until the output of the probe commands contains the text, for at most 30 seconds of game time. */
  public String until(String text, String... probe) throws IOException {
    String output = "";
    // 60 rounds of 10 ticks, 600 ticks, is 30 s at 20 ticks per second. Only the last round's
    // output is returned.
    for (int i = 0; i < 60; i++) {
      var commands = new ArrayList<>(List.of("tick 10"));
      commands.addAll(List.of(probe));
      output = run(commands.toArray(String[]::new));
      if (output.contains(text)) return output;
    }
    return fail("Never saw \"" + text + "\"; last output:\n" + output);
  }

  /** Places a W x H wall of displays facing south at x 0..W-1, y 64.., z 0, owned by the current player, and selects it. */
  public String display(String block, int width, int height) throws IOException {
    // The player stands three blocks south, facing the wall.
    var commands = new ArrayList<>(List.of("at 0.5 64 3.5 north"));
    for (int x = 0; x < width; x++)
      for (int y = 0; y < height; y++) commands.add("place " + block + " " + x + " " + (64 + y) + " 0 south");
    // The wand selects the top-left corner and then the bottom-right corner.
    commands.addAll(List.of("hold imageblock:image_wand", "sneak on", "use 0 " + (63 + height) + " 0", "tick 2",
        "use " + (width - 1) + " 64 0", "tick 2", "sneak off"));
    return run(commands.toArray(String[]::new));
  }

  /** Opens the studio on the display at 0 64 0, imports the file and applies it, then closes the studio. */
  public String show(Path media) throws IOException {
    run("use 0 64 0", "tick 2", "drop " + media);
    until("KiB  |  ", "screen");
    run("click Apply image");
    return until("Media saved to this world", "screen") + run("key escape");
  }

  /** Draws frames until the displays' quads appear. */
  public String render() throws IOException {
    return until(" quad entity_translucent", "render");
  }

  public static Path png(Path directory, String name, int width, int height) throws IOException {
    var image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    for (int x = 0; x < width; x++)
      for (int y = 0; y < height; y++) image.setRGB(x, y, 0xFF000000 | x * 255 / width << 16 | y * 255 / height << 8 | 0x80);
    var file = directory.resolve(name);
    ImageIO.write(image, "png", file.toFile());
    return file;
  }

  @Override public void close() throws IOException {
    try {
      input.write("stop\n");
      input.close();
    } catch (IOException alreadyStopped) {
    }
    try {
      // Allows 30 s for "stop" to end the game before killing it.
      if (!process.waitFor(30, TimeUnit.SECONDS)) process.destroyForcibly();
    } catch (InterruptedException interrupted) {
      process.destroyForcibly();
    }
  }
}
