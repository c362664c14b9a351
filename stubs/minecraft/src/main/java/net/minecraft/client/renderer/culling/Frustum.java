// Stand-in for Minecraft's Frustum: the camera's view, a cone around its look direction within the render distance.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class Frustum {
    private final Vec3 camera, look;
    private final double cosine, distance;

    public Frustum(Vec3 camera, Vec3 look, double fieldOfViewDegrees, double distance) {
        this.camera = camera;
        double length = Math.sqrt(look.x() * look.x() + look.y() * look.y() + look.z() * look.z());
        this.look = new Vec3(look.x() / length, look.y() / length, look.z() / length);
        cosine = Math.cos(Math.toRadians(fieldOfViewDegrees / 2));
        this.distance = distance;
    }

    /** Whether any corner of the box lies in view. */
    public boolean isVisible(AABB box) {
        // Only corners count, so a box crossing the view with all corners outside the cone is
        // hidden; Minecraft tests against frustum planes.
        for (int corner = 0; corner < 8; corner++) {
            Vec3 point = new Vec3((corner & 1) == 0 ? box.minX() : box.maxX(), (corner & 2) == 0 ? box.minY() : box.maxY(),
                    (corner & 4) == 0 ? box.minZ() : box.maxZ()).subtract(camera);
            double length = Math.sqrt(point.x() * point.x() + point.y() * point.y() + point.z() * point.z());
            if (length < 1e-6) return true;
            if (length <= distance && (point.x() * look.x() + point.y() * look.y() + point.z() * look.z()) / length >= cosine) return true;
        }
        return false;
    }
}
