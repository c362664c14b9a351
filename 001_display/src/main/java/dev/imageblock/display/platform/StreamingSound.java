/*
 * Abstract sound whose subclasses supply their audio through audioStream(). getAudioStream is
 * final and ignores library, id and repeat, so every request returns the subclass's future.
 */
package dev.imageblock.display.platform;

import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.client.sound.v1.FabricSoundInstance;
import net.minecraft.class_1101;
import net.minecraft.class_2960;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_4234;
import net.minecraft.class_4237;
import net.minecraft.class_5819;

public abstract class StreamingSound extends class_1101 implements FabricSoundInstance {
    protected StreamingSound(class_3414 event, class_3419 source, class_5819 random) {
        super(event, source, random);
    }

    /**
     * Called on every getAudioStream request.
     */
    protected abstract CompletableFuture<class_4234> audioStream();

    @Override
    public final CompletableFuture<class_4234> getAudioStream(class_4237 library,
                                                               class_2960 id, boolean repeat) {
        return audioStream();
    }
}
