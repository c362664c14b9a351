// Stand-in for Minecraft's Options: the sound volumes.
package net.minecraft.client;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.sounds.SoundSource;

public final class Options {
    private final Map<SoundSource, Float> volumes = new EnumMap<>(SoundSource.class);

    public void setSoundSourceVolume(SoundSource source, float volume) { volumes.put(source, volume); }

    public float getFinalSoundSourceVolume(SoundSource source) {
        float volume = volumes.getOrDefault(source, 1F);
        return source == SoundSource.MASTER ? volume : volume * getFinalSoundSourceVolume(SoundSource.MASTER);
    }
}
