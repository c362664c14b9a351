// Stand-in for Minecraft's ValueInput: saved values read back, with a fallback for each missing or mistyped one.
package net.minecraft.world.level.storage;

import net.minecraft.nbt.CompoundTag;

public final class ValueInput {
    private final CompoundTag tag;

    public ValueInput(CompoundTag tag) { this.tag = tag; }

    public String getStringOr(String key, String fallback) { return tag.get(key, String.class).orElse(fallback); }
    public int getIntOr(String key, int fallback) { return tag.get(key, Integer.class).orElse(fallback); }
    public float getFloatOr(String key, float fallback) { return tag.get(key, Float.class).orElse(fallback); }
    public boolean getBooleanOr(String key, boolean fallback) { return tag.get(key, Boolean.class).orElse(fallback); }
}
