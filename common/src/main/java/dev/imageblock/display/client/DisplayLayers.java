/*
 * Picks a Minecraft entity render type for a display texture; initialize and release hold no state
 * and do nothing here.
 */
package dev.imageblock.display.client;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public final class DisplayLayers {
    public static void initialize() { }

    public static void release(Identifier texture) { }

    /**
     * Treats the texture as not opaque, so non-emissive textures get translucent rendering.
     */
    public static RenderType layer(Identifier texture, boolean emissive) {
        return layer(texture, emissive, false);
    }

    public static RenderType layer(Identifier texture, boolean emissive, boolean opaque) {
        // Emissive is checked first, so the opaque flag is ignored whenever emissive is true.
        if (emissive) return RenderTypes.entityTranslucentEmissive(texture);
        return opaque ? RenderTypes.entityCutout(texture)
                : RenderTypes.entityTranslucent(texture);
    }

    private DisplayLayers() { }
}
