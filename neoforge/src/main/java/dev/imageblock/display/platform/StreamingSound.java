/*
 * Plays a tickable sound whose audio comes from a stream that a subclass supplies, rather than
 * from a bundled resource. The sound system's stream request is routed through a final override to
 * that subclass hook.
 */
package dev.imageblock.display.platform;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/** Sound implementation that supplies an audio stream instead of preloading a bundled resource. */
public abstract class StreamingSound extends AbstractTickableSoundInstance {
    protected StreamingSound(SoundEvent event, SoundSource source, RandomSource random) {
        super(event, source, random);
    }

    /**
     * This is the only source of audio, and it never receives the looping flag.
     */
    protected abstract CompletableFuture<AudioStream> audioStream();

    /**
     * Final so subclasses cannot restore the normal loading path. The loader, sound and looping
     * arguments are ignored.
     */
    @Override
    public final CompletableFuture<AudioStream> getStream(SoundBufferLibrary loader, Sound sound, boolean looping) {
        return audioStream();
    }
}
