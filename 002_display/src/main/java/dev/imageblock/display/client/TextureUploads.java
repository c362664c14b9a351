/*
 * Copies prepared pixels, including every mipmap level, into a GPU texture through CPU-side
 * NativeImage staging buffers, on the render thread only. Animated uploads reuse cached staging
 * sets keyed by side length. These are held in an access-ordered LinkedHashMap under a 16 MiB
 * budget that the static bytes counter tracks, and the least recently used sets are closed first
 * when a new size would exceed the budget. Other uploads get a one-off staging set that
 * try-with-resources closes after the write. clear releases every cached set and resets the
 * counter.
 */
package dev.imageblock.display.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;

import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.Iterator;
import java.util.LinkedHashMap;

final class TextureUploads {
    /**
     * The budget for cached animation staging memory, 16 MiB.
     */
    private static final long CAPACITY = 16L * 1024L * 1024L;
    // Reusable staging images for animated textures, keyed by side length; least recently used go first.
    private static final LinkedHashMap<Integer, Staging> VIDEO = new LinkedHashMap<>(4, 0.75F, true);
    /**
     * Counts only cached staging sets; one-off sets used for static uploads are never added.
     */
    private static long bytes;

    static long bytes() {
        return bytes;
    }

    static void upload(final GpuTexture texture, final PreparedTexture pixels, final boolean animated) {
        RenderSystem.assertOnRenderThread();
        // A frame larger than the whole budget could never be cached, so it falls through to the
        // one-off path.
        if (animated && pixels.bytes() <= CAPACITY) {
            Staging staging = VIDEO.get(pixels.side());
            if (staging == null) {
                final long needed = pixels.bytes();
                final Iterator<Staging> iterator = VIDEO.values().iterator();
                // Iteration starts at the least recently used entry. With 12 MiB cached and a 6
                // MiB frame needed, entries are evicted until the total plus 6 MiB fits within 16.
                // Since needed is at most CAPACITY, emptying the map always makes room.
                while (bytes + needed > CAPACITY && iterator.hasNext()) {
                    final Staging old = iterator.next();
                    bytes -= old.bytes;
                    old.close();
                    iterator.remove();
                }
                // If allocation throws here, nothing has been added yet, so the map and counter
                // stay as they were.
                staging = new Staging(pixels.side());
                VIDEO.put(pixels.side(), staging);
                bytes += needed;
            }
            staging.upload(texture, pixels);
            return;
        }
        try (Staging staging = new Staging(pixels.side())) {
            staging.upload(texture, pixels);
        }
    }

    static void clear() {
        RenderSystem.assertOnRenderThread();
        VIDEO.values().forEach(Staging::close);
        VIDEO.clear();
        bytes = 0;
    }

    private TextureUploads() {
    }

    private static final class Staging implements AutoCloseable {
        private final NativeImage[] images;
        private final IntBuffer[] buffers;
        private final long bytes;

        Staging(final int side) {
            final int levels = ImageMipmaps.levels(side, side);
            images = new NativeImage[levels];
            buffers = new IntBuffer[levels];
            bytes = ImageMipmaps.bytes(side, side);
            try {
                for (int level = 0; level < levels; level++) {
                    // Each level halves the side, clamped at 1. For example, side 256 gives levels
                    // of 256, 128, 64 and so on.
                    final int size = Math.max(1, side >> level);
                    images[level] = new NativeImage(size, size, false);
                    // A little-endian int view over the image's own pixel memory lets copyLevel
                    // write packed pixels directly into the staging image.
                    buffers[level] = images[level].getPixelBytes().order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
                }
            } catch (final RuntimeException | Error failure) {
                close();
                throw failure;
            }
        }

        void upload(final GpuTexture texture, final PreparedTexture pixels) {
            final CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
            for (int level = 0; level < images.length; level++) {
                // Resets position and limit, so a reused buffer is filled from the start on every
                // frame.
                buffers[level].clear();
                pixels.copyLevel(level, buffers[level]);
                encoder.writeToTexture(texture, images[level], level, 0, 0, 0);
            }
        }

        @Override
        public void close() {
            for (final NativeImage image : images)
                if (image != null)
                    image.close();
        }
    }
}
