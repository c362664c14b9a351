// Stand-in for renderpearl's CommandEncoder: copies image pixels into a texture's mip level.
package com.mojang.renderpearl.api.commands;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.textures.GpuTexture;

public final class CommandEncoder {
    public void writeToTexture(GpuTexture texture, NativeImage image, int mipLevel, int depth, int x, int y) {
        RenderSystem.assertOnRenderThread();
        int width = texture.getWidth(mipLevel), size = texture.getFormat().pixelSize();
        if (depth != 0 || x < 0 || y < 0 || x + image.getWidth() > width || y + image.getHeight() > texture.getHeight(mipLevel))
            throw new IllegalArgumentException("Image does not fit the texture level");
        byte[] row = new byte[image.getWidth() * size];
        var pixels = image.getPixelBytes();
        byte[] target = texture.level(mipLevel);
        for (int line = 0; line < image.getHeight(); line++) {
            pixels.get(line * row.length, row);
            System.arraycopy(row, 0, target, ((y + line) * width + x) * size, row.length);
        }
    }

    /** Writes take effect as they are made, so there is nothing left to submit. */
    public void submit() {}
}
