// Stand-in for renderpearl's GpuTexture: keeps the bytes of each mip level written to it.
package com.mojang.renderpearl.api.textures;

import com.mojang.renderpearl.api.GpuFormat;

public final class GpuTexture implements AutoCloseable {
    private final GpuFormat format;
    private final int width, height;
    private final byte[][] levels;
    private boolean closed;

    public GpuTexture(String label, GpuFormat format, int width, int height, int depth, int mipLevels) {
        if (width < 1 || height < 1 || depth != 1 || mipLevels < 1 || mipLevels > 32 - Integer.numberOfLeadingZeros(Math.max(width, height)))
            throw new IllegalArgumentException("Invalid texture size");
        this.format = format;
        this.width = width;
        this.height = height;
        levels = new byte[mipLevels][];
        for (int level = 0; level < mipLevels; level++)
            levels[level] = new byte[getWidth(level) * getHeight(level) * format.pixelSize()];
    }

    public GpuFormat getFormat() { return format; }
    public int getWidth(int level) { return Math.max(1, width >> level); }
    public int getHeight(int level) { return Math.max(1, height >> level); }
    public int getMipLevels() { return levels.length; }

    /** The bytes of one mip level, row by row. */
    public byte[] level(int level) {
        if (closed) throw new IllegalStateException("Texture is closed");
        return levels[level];
    }

    /**
     * Only marks the texture closed, so later level reads throw; the real texture frees its GPU
     * memory.
     */
    @Override public void close() { closed = true; }
}
