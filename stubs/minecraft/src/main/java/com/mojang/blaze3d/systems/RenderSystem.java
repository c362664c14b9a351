// Stand-in for Mojang's RenderSystem: the render thread, the GPU device and its samplers.
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;

public final class RenderSystem {
    private static Thread renderThread;
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final SamplerCache SAMPLERS = new SamplerCache();

    public static void initRenderThread(Thread thread) { renderThread = thread; }

    public static void assertOnRenderThread() {
        if (Thread.currentThread() != renderThread)
            throw new IllegalStateException("Rendersystem called from wrong thread " + Thread.currentThread().getName());
    }

    public static GpuDevice getDevice() { return DEVICE; }
    public static SamplerCache getSamplerCache() { return SAMPLERS; }

    public static final class SamplerCache {
        /**
         * Builds a new sampler on every call, whereas Minecraft's cache returns the same sampler
         * for the same settings.
         */
        public GpuSampler getClampToEdge(FilterMode filter, boolean mipmaps) { return new GpuSampler(filter, mipmaps, true); }
    }

    private RenderSystem() {}
}
