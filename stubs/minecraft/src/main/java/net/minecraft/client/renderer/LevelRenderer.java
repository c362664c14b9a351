// Stand-in for Minecraft's LevelRenderer: collects the gizmos drawn for this frame.
package net.minecraft.client.renderer;

import net.minecraft.gizmos.Gizmos;

public final class LevelRenderer {
    private final Gizmos.Collector frameGizmos = new Gizmos.Collector();

    public Gizmos.TemporaryCollection collectPerFrameRenderThreadGizmos() { return Gizmos.withCollector(frameGizmos); }

    public Gizmos.Collector frameGizmos() { return frameGizmos; }
}
