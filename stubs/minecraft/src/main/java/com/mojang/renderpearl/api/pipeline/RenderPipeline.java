// Stand-in for renderpearl's RenderPipeline: a named shader pipeline.
package com.mojang.renderpearl.api.pipeline;

import net.minecraft.resources.Identifier;

public record RenderPipeline(Identifier location) {}
