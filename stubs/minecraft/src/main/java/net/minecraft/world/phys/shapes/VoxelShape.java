// Stand-in for Minecraft's VoxelShape: here a single box in block units.
package net.minecraft.world.phys.shapes;

public record VoxelShape(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
    @Override public String toString() {
        return "box(" + minX + ", " + minY + ", " + minZ + " .. " + maxX + ", " + maxY + ", " + maxZ + ")";
    }
}
