// Stand-in for Minecraft's Entity: a position, a facing and a level.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private final UUID uuid;
    protected Level level;
    private Vec3 position = new Vec3(.5, 64, .5);
    private Direction facing = Direction.NORTH;
    private boolean shiftKeyDown;

    protected Entity(UUID uuid, Level level) { this.uuid = uuid; this.level = level; }

    public UUID getUUID() { return uuid; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public Vec3 position() { return position; }
    public void setPos(Vec3 position) { this.position = position; }
    /**
     * Facing is a stored field with its own setter here, whereas Minecraft derives getDirection
     * from the entity's yaw rotation.
     */
    public Direction getDirection() { return facing; }
    public void setDirection(Direction facing) { this.facing = facing; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { shiftKeyDown = down; }
    public boolean isSpectator() { return false; }

    public double distanceToSqr(Vec3 point) { return position.distanceToSqr(point); }
    public double distanceToSqr(double x, double y, double z) { return position.distanceToSqr(x, y, z); }
}
