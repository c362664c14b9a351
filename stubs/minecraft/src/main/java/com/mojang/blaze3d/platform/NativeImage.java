// Stand-in for Mojang's NativeImage: RGBA pixels in off-heap memory.
package com.mojang.blaze3d.platform;

import java.nio.ByteBuffer;

public final class NativeImage implements AutoCloseable {
    private final int width, height;
    private ByteBuffer pixels;

    public NativeImage(int width, int height, boolean clear) {
        this.width = width;
        this.height = height;
        pixels = ByteBuffer.allocateDirect(Math.multiplyExact(Math.multiplyExact(width, height), 4));
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }

    /** The image's own memory: writes through the returned buffer change the image. */
    public ByteBuffer getPixelBytes() {
        if (pixels == null) throw new IllegalStateException("Image is not allocated");
        return pixels.duplicate();
    }

    @Override public void close() { pixels = null; }
}
