/*
 * Abstract tickable sound whose audio comes from a future stream that the subclass supplies, not
 * from a sound resource file. The constructor passes the event, source and random straight to the
 * base class. The final getAudioStream override is the hook the sound engine calls through Fabric,
 * and it always returns audioStream().
 */
package dev.imageblock.display.platform;

import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.client.sound.v1.FabricSoundInstance;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * Sound instance whose audio comes from a stream supplied by the subclass
 * rather than from a sound resource.
 */
public abstract class StreamingSound extends AbstractTickableSoundInstance implements FabricSoundInstance {
    protected StreamingSound(final SoundEvent sound, final SoundSource source, final RandomSource random) {
        super(sound, source, random);
    }

    protected abstract CompletableFuture<AudioStream> audioStream();

    /**
     * The library, id and repeat flag are ignored, so the requested resource and looping have no
     * effect on which stream is returned.
     */
    @Override
    public final CompletableFuture<AudioStream> getAudioStream(
        final SoundBufferLibrary library,
        final Identifier id,
        final boolean repeat) {
        return audioStream();
    }
}
