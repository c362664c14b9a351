// Stand-in for Minecraft's SoundBufferLibrary: opens sound files. The stand-in has no Ogg decoder, so only
// sounds that supply their own stream can play.
package net.minecraft.client.sounds;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;

import net.minecraft.resources.Identifier;

public final class SoundBufferLibrary {
    /**
     * Always fails here, while Minecraft decodes the Ogg file behind the id.
     */
    public CompletableFuture<AudioStream> getStream(Identifier location, boolean looping) {
        return CompletableFuture.failedFuture(new IOException("No decoder for sound file " + location));
    }
}
