// Stand-in for Minecraft's SoundInstance. getStream is NeoForge's addition to it.
package net.minecraft.client.resources.sounds;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public interface SoundInstance {
    static RandomSource createUnseededRandom() { return RandomSource.create(); }

    Identifier getIdentifier();
    WeighedSoundEvents getOrResolve(SoundManager manager);
    Sound getSound();
    SoundSource getSource();
    boolean isLooping();
    float getVolume();
    double getX();
    double getY();
    double getZ();

    default CompletableFuture<AudioStream> getStream(SoundBufferLibrary library, Sound sound, boolean looping) {
        return library.getStream(sound.getLocation(), looping);
    }
}
