/*
 * Assigns Iris shader programs to a render pipeline only when the iris mod is loaded, and
 * otherwise does nothing. The loader check runs before the nested Bridge is touched, so Iris
 * classes are resolved only when the mod is present.
 */
package dev.imageblock.display.client;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import dev.imageblock.display.platform.LoaderBridge;

import net.irisshaders.iris.pipeline.IrisPipelines;
import net.irisshaders.iris.pipeline.programs.ShaderKey;

final class IrisDisplayPipelines {
    static void bind(RenderPipeline pipeline, boolean emissive) {
        if (LoaderBridge.isModLoaded("iris")) {
            Bridge.bind(pipeline, emissive);
        }
    }

    // Separate class so Iris types are only loaded when the mod is present
    private static final class Bridge {
        static void bind(RenderPipeline pipeline, boolean emissive) {
            // Emissive displays get the bright block-entity program, while both kinds share the
            // shadow-block program for the shadow pass.
            IrisPipelines.assignPipeline(pipeline, emissive ? ShaderKey.BLOCK_ENTITY_BRIGHT : ShaderKey.BLOCK_ENTITY);
            IrisPipelines.assignPipelineShadow(pipeline, ShaderKey.SHADOW_BLOCK);
        }
    }

    private IrisDisplayPipelines() {
    }
}
