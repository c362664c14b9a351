// Stand-in for Minecraft's ModelFeatureRenderer: its crumbling (block breaking) overlay.
package net.minecraft.client.renderer.feature;

public final class ModelFeatureRenderer {
    public record CrumblingOverlay(int progress) {}

    private ModelFeatureRenderer() {}
}
