/*
 * Picks the render type for a display texture: emissive translucent when emissive, otherwise
 * cutout for opaque images and translucent for the rest. initialize and release have empty bodies.
 */
package dev.imageblock.display.client;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/** Client-side render layers for display textures. */
public final class DisplayLayers {
    public static void initialize() {}

    public static void release(ResourceLocation texture) {}

    public static RenderType layer(ResourceLocation texture, boolean emissive) {
        // Without an opacity flag the image counts as not opaque, so non-emissive images get the
        // translucent layer.
        return layer(texture, emissive, false);
    }

    public static RenderType layer(
            ResourceLocation texture, boolean emissive, boolean opaque
    ) {
        // Emissive is checked first, so the opaque flag has no effect on emissive displays.
        if (emissive) return RenderType.entityTranslucentEmissive(texture);
        return opaque ? RenderType.entityCutout(texture)
                : RenderType.entityTranslucent(texture);
    }

    private DisplayLayers() {}
}
