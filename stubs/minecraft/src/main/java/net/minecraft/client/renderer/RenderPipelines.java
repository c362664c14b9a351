// Stand-in for Minecraft's RenderPipelines: the registered shader pipelines.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

public final class RenderPipelines {
    private static final List<RenderPipeline> PIPELINES = new ArrayList<>();

    public static RenderPipeline register(RenderPipeline pipeline) {
        PIPELINES.add(pipeline);
        return pipeline;
    }

    private RenderPipelines() {}
}
