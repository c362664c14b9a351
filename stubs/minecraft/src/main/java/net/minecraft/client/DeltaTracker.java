// Stand-in for Minecraft's DeltaTracker: how far the frame is between two game ticks.
package net.minecraft.client;

public final class DeltaTracker {
    private float partialTick;

    public float getGameTimeDeltaPartialTick(boolean ignoreFrozen) { return partialTick; }

    public void setPartialTick(float partialTick) { this.partialTick = partialTick; }
}
