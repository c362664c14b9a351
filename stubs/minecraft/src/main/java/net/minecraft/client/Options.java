// Stand-in for Minecraft's Options: the sound volumes.
package net.minecraft.client;

import net.minecraft.sounds.SoundSource;

public final class Options {
    /** Every sound category, and the master volume, stay at their default of 100%. */
    public float getFinalSoundSourceVolume(SoundSource source) { return 1F; }
}
