// Stand-in for renderpearl's texture view.
package com.mojang.renderpearl.api.textures;

public record GpuTextureView(GpuTexture texture) {}
