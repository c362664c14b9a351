/*
 * Plays looping positional audio for video displays. On each tick, tick picks anchor tiles (column
 * 0, row 0) that have audio enabled and are within their own audio range, ordered nearest first.
 * It keeps one VideoSound per block position in PLAYING, replacing a sound when its entity, image
 * hash or settings change, when it has stopped, or when it has stayed inactive for two seconds
 * after creation. Positions that drop out are stopped. Each VideoSound fades near the range edge
 * and streams PCM through PcmLoopStream, which starts at the shared playback time.
 */
package dev.imageblock.display.client;

import dev.imageblock.display.AudioSettings;
import dev.imageblock.display.DisplayBlock;
import dev.imageblock.display.DisplayEntity;
import dev.imageblock.display.ImageBlockMod;
import dev.imageblock.display.LoopVideo;
import dev.imageblock.display.Surface;
import dev.imageblock.display.platform.StreamingSound;

import java.nio.ByteBuffer;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

public final class VideoAudio {
    private static final Map<BlockPos, VideoSound> PLAYING = new HashMap<>();

    public static void tick(Minecraft client) {
        // A zero final volume for blocks or master stops and forgets every sound instead of
        // keeping silent ones alive.
        if (client.level == null || client.player == null || client.options.getFinalSoundSourceVolume(SoundSource.BLOCKS) <= 0
                || client.options.getFinalSoundSourceVolume(SoundSource.MASTER) <= 0) {
            reset();
            return;
        }

        // Only the top-left tile of a display qualifies, so a multi-tile display yields one sound;
        // the range test compares squared distances to avoid a square root.
        List<DisplayEntity> nearest = LoadedDisplays.all().stream()
                .filter(e -> e.getLevel() == client.level && e.audio && e.audioSettings.volumePercent() > 0
                        && !e.image.isEmpty() && e.column == 0 && e.row == 0 && !e.isRemoved()
                        && client.player.distanceToSqr(center(e)) < (double) e.audioSettings.distance() * e.audioSettings.distance())
                .sorted(Comparator.comparingDouble(e -> client.player.distanceToSqr(center(e))))
                .toList();
        var wanted = new HashSet<BlockPos>();
        for (DisplayEntity entity : nearest) {
            ClientImages.Entry entry = ClientImages.get(entity.image);
            if (entry == null) {
                // The image is not loaded yet; it is requested, and the display is checked again
                // on a later tick.
                ClientImages.request(entity.getBlockPos(), entity.image);
                continue;
            }
            if (entry.video == null || !entry.video.hasAudio()) continue;
            BlockPos pos = entity.getBlockPos();
            wanted.add(pos);
            VideoSound old = PLAYING.get(pos);
            // The two-second grace (2_000_000_000 ns) keeps a freshly queued sound that the
            // manager has not started yet from being replaced, while a sound still inactive after
            // that is played again.
            if (old == null || old.entity != entity || !old.hash.equals(entity.image)
                    || !old.settings.equals(entity.audioSettings) || old.isStopped()
                    || (!client.getSoundManager().isActive(old) && System.nanoTime() - old.created >= 2_000_000_000L)) {
                if (old != null) {
                    client.getSoundManager().stop(old);
                }
                var sound = new VideoSound(entity, entry.video);
                PLAYING.put(pos, sound);
                client.getSoundManager().play(sound);
            }
        }
        // Stops sounds whose position was not claimed this tick, including displays that left
        // range or whose video has no audio.
        var iterator = PLAYING.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            if (!wanted.contains(entry.getKey())) {
                client.getSoundManager().stop(entry.getValue());
                iterator.remove();
            }
        }
    }

    public static void reset() {
        Minecraft client = Minecraft.getInstance();
        PLAYING.values().forEach(client.getSoundManager()::stop);
        PLAYING.clear();
    }

    public static int activeCount() {
        return PLAYING.size();
    }

    public static int audibleCount() {
        var sounds = Minecraft.getInstance().getSoundManager();
        // May be lower than activeCount, since the sound manager can hold a sound without playing
        // it.
        return (int) PLAYING.values().stream().filter(sounds::isActive).count();
    }

    /**
     * Centre of the display face in world space. For example, width 3 and height 2 give r = 1 and
     * u = -0.5, so the point moves one block along right and half a block down from the anchor
     * block centre, then out along the facing by the plane depth plus 1/64.
     */
    public static Vec3 center(DisplayEntity e) {
        Direction face = e.getBlockState().getValue(DisplayBlock.FACING);
        Direction right = Surface.right(face);
        Direction up = Surface.up(face);
        double r = (e.width - 1) / 2.0;
        double u = -(e.height - 1) / 2.0;
        double depth = Surface.depth(((DisplayBlock) e.getBlockState().getBlock()).plane()) + 1 / 64.0;
        return Vec3.atCenterOf(e.getBlockPos()).add(
                right.getStepX() * r + up.getStepX() * u + face.getStepX() * depth,
                right.getStepY() * r + up.getStepY() * u + face.getStepY() * depth,
                right.getStepZ() * r + up.getStepZ() * u + face.getStepZ() * depth);
    }

    private static final class VideoSound extends StreamingSound {
        final DisplayEntity entity;
        final String hash;
        final LoopVideo video;
        final AudioSettings settings;
        final long created = System.nanoTime();

        VideoSound(DisplayEntity entity, LoopVideo video) {
            super(SoundEvent.createVariableRangeEvent(ImageBlockMod.id("video_loop")), SoundSource.BLOCKS, SoundInstance.createUnseededRandom());
            this.entity = entity;
            hash = entity.image;
            this.video = video;
            settings = entity.audioSettings;
            looping = true;
            delay = 0;
            // The edge fade is applied here as well as in tick, so the first frame is already at
            // the faded level.
            volume = settings.gain();
            pitch = 1;
            Vec3 p = center(entity);
            this.x = p.x;
            this.y = p.y;
            this.z = p.z;
            var player = Minecraft.getInstance().player;
            if (player != null) {
                volume *= edgeGain(Math.sqrt(player.distanceToSqr(p)), settings.distance());
            }
        }

        @Override public WeighedSoundEvents getOrResolve(SoundManager manager) {
            var event = super.getOrResolve(manager);
            // Rebuilds the resolved sound as streaming, not preloaded, with its attenuation
            // distance set to the display's audio range; the empty placeholder sounds are left
            // untouched.
            if (event != null && sound != SoundManager.EMPTY_SOUND
                    && sound != SoundManager.INTENTIONALLY_EMPTY_SOUND) {
                sound = new Sound(sound.getLocation(), sound.getVolume(), sound.getPitch(), sound.getWeight(),
                        sound.getType(), true, false, settings.distance());
            }
            return event;
        }

        public void tick() {
            // Stops itself when the display changed; VideoAudio.tick then builds a replacement if
            // the display still qualifies.
            if (entity.isRemoved() || !entity.audio || !hash.equals(entity.image) || !settings.equals(entity.audioSettings)) {
                stop();
                return;
            }
            var client = Minecraft.getInstance();
            if (client.player != null) {
                volume = settings.gain() * edgeGain(Math.sqrt(client.player.distanceToSqr(center(entity))), settings.distance());
            }
        }

        @Override public CompletableFuture<AudioStream> audioStream() {
            // Each new stream starts at the offset for the current shared playback time, so a
            // replaced sound resumes in place instead of from the start.
            return CompletableFuture.completedFuture(new PcmLoopStream(video.audio(), ClientImages.playbackSeconds()));
        }
    }

    /**
     * Smoothstep fade over the outer 20% of the range, with full gain inside it. For range 20 and
     * distance 18, t = 2 / 4 = 0.5, giving 0.25 * 2 = 0.5; distance 16 or less gives 1, and 20 or
     * more gives 0.
     */
    public static float edgeGain(double distance, int range) {
        double t = Math.clamp((range - distance) / (range * 0.20), 0, 1);
        return (float) (t * t * (3 - 2 * t));
    }

    /**
     * Endless AudioStream over signed 16-bit little-endian mono PCM at 22050 Hz that wraps to the
     * start of the clip.
     */
    public static final class PcmLoopStream implements AudioStream {
        private final ByteBuffer pcm;
        private int cursor;
        private boolean closed;

        public PcmLoopStream(byte[] pcm, double seconds) {
            this(ByteBuffer.wrap(pcm), seconds);
        }
        public PcmLoopStream(ByteBuffer pcm, double seconds) {
            // An even byte count keeps the cursor on whole two-byte samples.
            if (pcm.remaining() == 0 || (pcm.remaining() & 1) != 0) throw new IllegalArgumentException("Nonempty 16-bit mono PCM required");
            this.pcm = pcm.slice().asReadOnlyBuffer();
            // Sample index is seconds * 22050 modulo the sample count, times two for bytes. For
            // example, with 10000 bytes (5000 samples) and 1 second, 22050 mod 5000 = 2050, giving
            // byte 4100; floorMod keeps negative times in range.
            this.cursor = Math.floorMod((long) (seconds * 22050.0), this.pcm.limit() / 2) * 2;
        }

        @Override public AudioFormat getFormat() {
            return new AudioFormat(22050.0f, 16, 1, true, false);
        }

        @Override public ByteBuffer read(int requested) {
            if (requested < 0 || requested > 176400) throw new IllegalArgumentException("Invalid audio read size");
            // A closed stream returns an empty buffer; an odd request is rounded down to whole
            // samples, so 7 becomes 6.
            var result = ByteBuffer.allocateDirect(closed ? 0 : requested & ~1);
            while (result.hasRemaining()) {
                // Copies up to the end of the clip, then wraps the cursor to 0; the loop repeats
                // as often as needed when a request is longer than the clip.
                int count = Math.min(result.remaining(), pcm.limit() - cursor);
                result.put(pcm.slice(cursor, count));
                cursor = (cursor + count) % pcm.limit();
            }
            return result.flip();
        }

        @Override public void close() {
            closed = true;
        }
    }

    private VideoAudio() {}
}
