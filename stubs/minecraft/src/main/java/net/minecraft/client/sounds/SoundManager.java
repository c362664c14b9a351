// Stand-in for Minecraft's SoundManager: resolves events through sounds.json and keeps the playing sounds with
// their streams, which the session reads instead of a sound device.
package net.minecraft.client.sounds;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;
import java.util.regex.Pattern;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

public final class SoundManager {
    public static final Sound EMPTY_SOUND = new Sound(Identifier.parse("empty"), 1, 1, 1, Sound.Type.FILE, false, false, 16);
    public static final Sound INTENTIONALLY_EMPTY_SOUND = new Sound(Identifier.parse("intentionally_empty"), 1, 1, 1, Sound.Type.FILE, false, false, 16);
    private static final Pattern NAMESPACE = Pattern.compile(".*/assets/([^/]+)/sounds\\.json$");
    private static BiFunction<SoundInstance, SoundBufferLibrary, CompletableFuture<AudioStream>> streams =
            (instance, library) -> instance.getStream(library, instance.getSound(), instance.isLooping());
    private final SoundBufferLibrary library = new SoundBufferLibrary();
    private final Map<SoundInstance, CompletableFuture<AudioStream>> playing = new LinkedHashMap<>();
    private Map<Identifier, WeighedSoundEvents> events;

    /** How the loader opens a sound's stream. */
    public static void streamsFrom(BiFunction<SoundInstance, SoundBufferLibrary, CompletableFuture<AudioStream>> opener) { streams = opener; }

    public WeighedSoundEvents getSoundEvent(Identifier id) {
        if (events == null) events = load();
        return events.get(id);
    }

    private static Map<Identifier, WeighedSoundEvents> load() {
        var found = new HashMap<Identifier, WeighedSoundEvents>();
        try {
            for (var url : ResourceManager.assets("sounds.json")) {
                var matcher = NAMESPACE.matcher(url.toString());
                if (!matcher.matches()) continue;
                try (var reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    for (var event : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                        var sounds = new ArrayList<Sound>();
                        for (JsonElement entry : event.getValue().getAsJsonObject().getAsJsonArray("sounds")) {
                            // Entries of type event are read as plain files here and preload is
                            // always false, where Minecraft makes SOUND_EVENT references and reads
                            // preload.
                            JsonObject sound = entry.isJsonObject() ? entry.getAsJsonObject() : new JsonObject();
                            String name = entry.isJsonObject() ? sound.get("name").getAsString() : entry.getAsString();
                            sounds.add(new Sound(Identifier.parse(name), number(sound, "volume", 1), number(sound, "pitch", 1),
                                    (int) number(sound, "weight", 1), Sound.Type.FILE, sound.has("stream") && sound.get("stream").getAsBoolean(),
                                    false, (int) number(sound, "attenuation_distance", 16)));
                        }
                        // A later sounds.json with the same event replaces the earlier list, where
                        // Minecraft adds to it unless the entry sets replace.
                        found.put(Identifier.fromNamespaceAndPath(matcher.group(1), event.getKey()), new WeighedSoundEvents(sounds));
                    }
                }
            }
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
        return found;
    }

    private static float number(JsonObject object, String key, float fallback) {
        return object.has(key) ? object.get(key).getAsFloat() : fallback;
    }

    public void play(SoundInstance instance) {
        if (instance.getOrResolve(this) == null || instance.getSound() == EMPTY_SOUND || instance.getSound() == INTENTIONALLY_EMPTY_SOUND
                || Minecraft.getInstance().options.getFinalSoundSourceVolume(instance.getSource()) <= 0) return;
        // Nothing reaches a sound device: a streamed sound's stream is kept for the session to
        // read, and any other sound is stored as a failed future, so isActive reports it as not
        // playing.
        playing.put(instance, instance.getSound().shouldStream() ? streams.apply(instance, library)
                : CompletableFuture.failedFuture(new IOException("Only streamed sounds play in the stand-in")));
    }

    public void stop(SoundInstance instance) {
        var stream = playing.remove(instance);
        if (stream != null) stream.thenAccept(audio -> {
            try { audio.close(); } catch (IOException ignored) {}
        });
    }

    public boolean isActive(SoundInstance instance) {
        var stream = playing.get(instance);
        return stream != null && !stream.isCompletedExceptionally();
    }

    public void tick() {
        for (var instance : new ArrayList<>(playing.keySet())) {
            if (!(instance instanceof TickableSoundInstance tickable)) continue;
            if (!tickable.isStopped()) tickable.tick();
            if (tickable.isStopped()) stop(instance);
        }
    }

    public void stopAll() { new ArrayList<>(playing.keySet()).forEach(this::stop); }

    public Map<SoundInstance, CompletableFuture<AudioStream>> playing() { return new LinkedHashMap<>(playing); }
}
