/*
 * Copies prepared pixel data into GPU textures one mip level at a time, by way of CPU-side
 * NativeImage staging sets. A non-animated upload, or one larger than the 16 MiB budget, gets a
 * throwaway staging set that is closed as soon as it has been used. Animated uploads reuse one
 * staging set per square side length. These sets sit in an access-ordered map, and the least
 * recently used ones are closed and evicted until a new set fits the budget. Upload and clear both
 * assert the render thread; clear releases every cached set and zeroes the byte count.
 */
package dev.imageblock.display.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.textures.GpuTexture;

import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.Iterator;
import java.util.LinkedHashMap;

final class TextureUploads {
    private static final long CAPACITY = 16_777_216;
    /**
     * With access order on, each get moves its entry to the end, so iterating values visits the
     * least recently used set first, which is what the eviction loop relies on.
     */
    private static final LinkedHashMap<Integer, Staging> VIDEO = new LinkedHashMap<>(4, 0.75f, true);
    /**
     * Running total of the bytes charged for cached sets; it is raised when a set is added and
     * lowered on eviction or clear.
     */
    private static long bytes;

    static long bytes() {
        return bytes;
    }

    static void upload(GpuTexture texture, PreparedTexture pixels, boolean animated) {
        RenderSystem.assertOnRenderThread();
        // One-shot path: try-with-resources closes the staging images even if the upload throws.
        if (!animated || pixels.bytes() > CAPACITY) {
            try (Staging staging = new Staging(pixels.side())) {
                staging.upload(texture, pixels);
            }
            return;
        }

        Staging staging = VIDEO.get(pixels.side());
        if (staging == null) {
            long needed = pixels.bytes();
            Iterator<Staging> iterator = VIDEO.values().iterator();
            // Evicts oldest-first until the new set fits; because needed is at most CAPACITY here,
            // an emptied cache always leaves room.
            while (bytes + needed > CAPACITY && iterator.hasNext()) {
                Staging old = iterator.next();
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

    private TextureUploads() {}

    private static final class Staging implements AutoCloseable {
        private final NativeImage[] images;
        private final IntBuffer[] buffers;
        private final long bytes;

        Staging(int side) {
            // One image per level, each side halved and floored at 1; for example side 8 gives
            // images of 8, 4, 2 and 1 pixels.
            int levels = ImageMipmaps.levels(side, side);
            images = new NativeImage[levels];
            buffers = new IntBuffer[levels];
            bytes = ImageMipmaps.bytes(side, side);
            try {
                for (int level = 0; level < levels; level++) {
                    int size = Math.max(1, side >> level);
                    images[level] = new NativeImage(size, size, false);
                    buffers[level] = images[level].getPixelBytes().order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
                }
            } catch (RuntimeException | Error failure) {
                close();
                throw failure;
            }
        }

        void upload(GpuTexture texture, PreparedTexture pixels) {
            CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
            for (int level = 0; level < images.length; level++) {
                // Resets the buffer position so copyLevel writes from the first pixel on every
                // reuse.
                buffers[level].clear();
                pixels.copyLevel(level, buffers[level]);
                encoder.writeToTexture(texture, images[level], level, 0, 0, 0);
            }
            // All levels are written through one encoder and submitted together.
            encoder.submit();
        }

        @Override
        public void close() {
            for (NativeImage image : images) {
                if (image != null) {
                    image.close();
                }
            }
        }
    }
}
