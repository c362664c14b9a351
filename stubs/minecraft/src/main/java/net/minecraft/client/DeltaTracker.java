// Stand-in for Minecraft's DeltaTracker: how far the frame is between two game ticks.
package net.minecraft.client;

public final class DeltaTracker {
    /** The session draws its frames at a tick's end, before the next one starts. */
    public float getGameTimeDeltaPartialTick(boolean ignoreFrozen) { return 0; }
}
