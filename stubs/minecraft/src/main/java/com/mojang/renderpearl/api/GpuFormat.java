// Stand-in for renderpearl's texture formats.
package com.mojang.renderpearl.api;

public enum GpuFormat {
    RGBA8_UNORM(4);

    private final int pixelSize;

    GpuFormat(int pixelSize) { this.pixelSize = pixelSize; }

    public int pixelSize() { return pixelSize; }
}
