/*
 * Picks the class_1921 layer for a display texture. Emissive textures use method_42600 whatever
 * their opacity; others use method_23576 when opaque and method_23580 otherwise.
 */
package dev.imageblock.display.client;

import net.minecraft.class_1921;
import net.minecraft.class_2960;

public final class DisplayLayers {
    public static void initialize() {
    }

    public static void release(class_2960 texture) {
    }

    public static class_1921 layer(class_2960 id, boolean emissive) {
        // The two-argument form treats the texture as not opaque.
        return layer(id, emissive, false);
    }

    public static class_1921 layer(class_2960 id, boolean emissive, boolean opaque) {
        if (emissive) {
            return class_1921.method_42600(id);
        }
        return opaque ? class_1921.method_23576(id) : class_1921.method_23580(id);
    }

    private DisplayLayers() {
    }
}
