// Stand-in for Minecraft's Camera: its culling frustum, set each frame.
package net.minecraft.client;

import net.minecraft.client.renderer.culling.Frustum;

public final class Camera {
    private Frustum frustum;

    public Frustum getCullFrustum() { return frustum; }
    public void setCullFrustum(Frustum frustum) { this.frustum = frustum; }
}
