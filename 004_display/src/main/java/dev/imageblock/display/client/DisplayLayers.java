package dev.imageblock.display.client;

import net.minecraft.class_12249;
import net.minecraft.class_1921;
import net.minecraft.class_2960;

public final class DisplayLayers {
    public static void initialize() { }

    public static void release(class_2960 texture) { }

    public static class_1921 layer(class_2960 texture, boolean emissive) {
        return layer(texture, emissive, false);
    }

    public static class_1921 layer(class_2960 texture, boolean emissive, boolean opaque) {
        if (emissive) return class_12249.method_76002(texture);
        return opaque ? class_12249.method_75990(texture)
                : class_12249.method_76000(texture);
    }

    private DisplayLayers() { }
}
