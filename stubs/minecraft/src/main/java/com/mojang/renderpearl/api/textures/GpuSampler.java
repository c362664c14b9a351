// Stand-in for renderpearl's sampler: how a texture is filtered and wrapped.
package com.mojang.renderpearl.api.textures;

public record GpuSampler(FilterMode filter, boolean mipmaps, boolean clampToEdge) {}
