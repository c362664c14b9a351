// Stand-in for Minecraft's Sound: one sound of an event, as sounds.json describes it.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;

public final class Sound {
    private final Identifier location;
    private final float volume, pitch;
    private final int weight, attenuationDistance;
    private final Type type;
    private final boolean stream;

    /**
     * The preload argument is ignored and volume and pitch are plain floats, where Minecraft keeps
     * a preload flag and sampled values.
     */
    public Sound(Identifier location, float volume, float pitch, int weight, Type type, boolean stream, boolean preload, int attenuationDistance) {
        this.location = location;
        this.volume = volume;
        this.pitch = pitch;
        this.weight = weight;
        this.type = type;
        this.stream = stream;
        this.attenuationDistance = attenuationDistance;
    }

    public Identifier getLocation() { return location; }
    public float getVolume() { return volume; }
    public float getPitch() { return pitch; }
    public int getWeight() { return weight; }
    public Type getType() { return type; }
    public boolean shouldStream() { return stream; }
    public int getAttenuationDistance() { return attenuationDistance; }

    public enum Type { FILE, SOUND_EVENT }
}
