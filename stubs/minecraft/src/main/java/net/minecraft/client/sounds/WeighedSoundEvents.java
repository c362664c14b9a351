// Stand-in for Minecraft's WeighedSoundEvents: the sounds of one event, picked by weight.
package net.minecraft.client.sounds;

import java.util.List;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.util.RandomSource;

public final class WeighedSoundEvents {
    private final List<Sound> sounds;

    public WeighedSoundEvents(List<Sound> sounds) { this.sounds = List.copyOf(sounds); }

    public Sound getSound(RandomSource random) {
        int total = sounds.stream().mapToInt(Sound::getWeight).sum();
        if (total <= 0) return SoundManager.EMPTY_SOUND;
        int pick = random.nextInt(total);
        for (Sound sound : sounds) if ((pick -= sound.getWeight()) < 0) return sound;
        return SoundManager.EMPTY_SOUND;
    }
}
