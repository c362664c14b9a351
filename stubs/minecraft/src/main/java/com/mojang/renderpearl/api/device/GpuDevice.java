// Stand-in for renderpearl's GpuDevice: creates textures and command encoders.
package com.mojang.renderpearl.api.device;

import java.util.function.Supplier;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

public final class GpuDevice {
    /**
     * The usage argument is ignored here; on the real device it sets what the texture may be used
     * for.
     */
    public GpuTexture createTexture(Supplier<String> label, int usage, GpuFormat format, int width, int height, int depth, int mipLevels) {
        return new GpuTexture(label.get(), format, width, height, depth, mipLevels);
    }

    public GpuTextureView createTextureView(GpuTexture texture) { return new GpuTextureView(texture); }

    public CommandEncoder createCommandEncoder() { return new CommandEncoder(); }
}
