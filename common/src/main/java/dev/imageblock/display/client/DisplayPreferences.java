/*
 * Holds the emissive brightness in a volatile static so every thread sees the latest value; load
 * reads it from a properties file in the config directory and save writes it back.
 */
package dev.imageblock.display.client;

import dev.imageblock.display.platform.LoaderBridge;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Properties;

/** The player's display preferences, kept in config/imageblock.properties. */
public final class DisplayPreferences {
	private static volatile EmissiveBrightness brightness = EmissiveBrightness.DEFAULT;

	private static Path file() {
		return LoaderBridge.configDir().resolve("imageblock.properties");
	}

	public static void load() {
		var properties = new Properties();
		try (Reader reader = Files.newBufferedReader(file())) {
			properties.load(reader);
			// A missing file or a non-numeric value falls back to DEFAULT, NumberFormatException
			// being an IllegalArgumentException; an absent key reads as 100.
			brightness = new EmissiveBrightness(Integer.parseInt(properties.getProperty("emissiveBrightness", "100").strip()));
		} catch (IOException | IllegalArgumentException unreadable) {
			brightness = EmissiveBrightness.DEFAULT;
		}
	}

	public static EmissiveBrightness brightness() {
		return brightness;
	}

	public static void brightness(EmissiveBrightness value) {
		brightness = Objects.requireNonNull(value);
	}

	public static void save() throws IOException {
		var properties = new Properties();
		properties.setProperty("emissiveBrightness", Integer.toString(brightness.percent()));
		// Creating the directory first lets save work before any config exists.
		Files.createDirectories(file().getParent());
		try (Writer writer = Files.newBufferedWriter(file())) {
			properties.store(writer, "Image Block");
		}
	}

	private DisplayPreferences() {}
}
