/*
 * Copies a prepared mip chain into a GPU texture through CPU-side staging images on the render
 * thread. Still images, and animated ones larger than CAPACITY, use a staging set that is closed
 * right after the copy. Animated uploads otherwise reuse one cached set per texture side. The
 * cache is kept in least recently used order, with bytes tracking its total; clear frees every set
 * and resets that total.
 */
package dev.imageblock.display.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;

import java.nio.IntBuffer;
import java.util.LinkedHashMap;

import net.minecraft.class_1011;

import org.lwjgl.system.MemoryUtil;

final class TextureUploads {
	private static final long CAPACITY = 16 * 1024 * 1024;
	// Staging images reused for animated uploads, keyed by texture side, in least recently used order
	private static final LinkedHashMap<Integer, Staging> VIDEO = new LinkedHashMap<>(4, 0.75F, true);
	private static long bytes;

	private TextureUploads() {
	}

	static long bytes() {
		return bytes;
	}

	static void upload(GpuTexture texture, PreparedTexture pixels, boolean animated) {
		RenderSystem.assertOnRenderThread();
		// Uploads above CAPACITY never reach the cache, so any single cached set fits within the
		// whole budget.
		if (!animated || pixels.bytes() > CAPACITY) {
			try (var staging = new Staging(pixels.side())) {
				staging.upload(texture, pixels);
			}
			return;
		}
		var staging = VIDEO.get(pixels.side());
		if (staging == null) {
			var needed = pixels.bytes();
			var iterator = VIDEO.values().iterator();
			// Evicts least recently used sets until the new one fits. With 10 MiB and 4 MiB
			// cached, a 6 MiB upload evicts the 10 MiB set, leaving 10 MiB in use.
			while (bytes + needed > CAPACITY && iterator.hasNext()) {
				var old = iterator.next();
				bytes -= old.bytes;
				old.close();
				iterator.remove();
			}
			staging = new Staging(pixels.side());
			VIDEO.put(pixels.side(), staging);
			bytes += needed;
		}
		staging.upload(texture, pixels);
	}

	static void clear() {
		RenderSystem.assertOnRenderThread();
		VIDEO.values().forEach(Staging::close);
		VIDEO.clear();
		bytes = 0;
	}

	private static final class Staging implements AutoCloseable {
		private final class_1011[] images;
		private final IntBuffer[] buffers;
		private final long bytes;

		Staging(int side) {
			var levels = ImageMipmaps.levels(side, side);
			images = new class_1011[levels];
			buffers = new IntBuffer[levels];
			bytes = ImageMipmaps.bytes(side, side);
			// If an allocation throws, the images already made are closed; close skips slots that
			// are still null.
			var failed = true;
			try {
				for (var level = 0; level < levels; level++) {
					// Each level halves the side, floored at 1, e.g. 64, 32, ..., 1.
					var size = Math.max(1, side >> level);
					images[level] = new class_1011(size, size, false);
					buffers[level] = MemoryUtil.memIntBuffer(images[level].method_67769(), size * size);
				}
				failed = false;
			} finally {
				if (failed) {
					close();
				}
			}
		}

		void upload(GpuTexture texture, PreparedTexture pixels) {
			var encoder = RenderSystem.getDevice().createCommandEncoder();
			for (var level = 0; level < images.length; level++) {
				// Resets the reused buffer so each copy writes from its start.
				buffers[level].clear();
				pixels.copyLevel(level, buffers[level]);
				encoder.writeToTexture(texture, images[level], level, 0, 0, images[level].method_4307(), images[level].method_4323(), 0, 0);
			}
		}

		@Override
		public void close() {
			for (var image : images) {
				if (image != null) {
					image.close();
				}
			}
		}
	}
}
