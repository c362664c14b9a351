package dev.imageblock.display.client;

import dev.imageblock.display.ImageFiles;
import dev.imageblock.display.LoopVideo;
import dev.imageblock.display.platform.LoaderBridge;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;

/** The client's media cache on disk: stored media by hash, and imported sources by the hash of their file. */
public final class ClientMedia {
	private static Cache cache;

	public static synchronized Cache cache() {
		if (cache == null) cache = new Cache(LoaderBridge.gameDir().resolve("imageblock/cache"));
		return cache;
	}

	/** Loads stored media from the local world's folder when given, else from the cache; null when neither has it. */
	public static ImageFiles.Image load(String hash, Path localWorldImages) throws IOException {
		if (localWorldImages != null) {
			try {
				return open(ImageFiles.readStored(localWorldImages, hash), hash);
			} catch (NoSuchFileException missing) {
			}
		}
		return cache().get(hash);
	}

	private static ImageFiles.Image open(byte[] bytes, String hash) throws IOException {
		return LoopVideo.encoded(bytes) ? LoopVideo.openStored(bytes, hash) : new ImageFiles.Image(bytes, ImageFiles.decode(bytes), hash);
	}

	public static final class Cache {
		private final Path media, sources;

		private Cache(Path directory) {
			media = directory.resolve("media");
			sources = directory.resolve("sources");
		}

		public synchronized void put(ImageFiles.Image image) throws IOException {
			ImageFiles.persist(media, image);
		}

		synchronized ImageFiles.Image get(String hash) throws IOException {
			try {
				return open(ImageFiles.readStored(media, hash), hash);
			} catch (NoSuchFileException missing) {
				return null;
			}
		}

		/** The media imported before from the source with this hash, or null. */
		public synchronized ImageFiles.Image imported(String sourceHash) throws IOException {
			if (!ImageFiles.validHash(sourceHash)) return null;
			try {
				return get(Files.readString(sources.resolve(sourceHash), StandardCharsets.US_ASCII).strip());
			} catch (NoSuchFileException missing) {
				return null;
			}
		}

		public synchronized void remember(String sourceHash, ImageFiles.Image image) throws IOException {
			put(image);
			Files.createDirectories(sources);
			Files.writeString(sources.resolve(sourceHash), image.hash(), StandardCharsets.US_ASCII);
		}
	}

	private ClientMedia() {}
}
