// Stand-in for Minecraft's Shapes.
package net.minecraft.world.phys.shapes;

public final class Shapes {
    public static VoxelShape block() { return box(0, 0, 0, 1, 1, 1); }

    /**
     * Minecraft throws when a min exceeds max.
     */
    public static VoxelShape box(double x0, double y0, double z0, double x1, double y1, double z1) {
        return new VoxelShape(x0, y0, z0, x1, y1, z1);
    }

    private Shapes() {}
}
