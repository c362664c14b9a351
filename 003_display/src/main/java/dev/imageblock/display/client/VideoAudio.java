/*
 * Keeps at most one looping sound per display origin, keyed by position in PLAYING, and reconciles
 * that map with the loaded displays on each tick call. tick selects origin blocks (column 0, row
 * 0) that have audio on, a nonzero volume and an image, with the player inside their audible
 * distance. It then starts, keeps or replaces their sounds and stops any sound left over. Each
 * VideoSound streams the video's PCM through PcmLoopStream, starting at
 * ClientImages.playbackSeconds(). Every sound tick it rescales its gain with edgeGain, and it
 * stops itself when its display changes. reset stops everything; tick calls it when the world or
 * player is absent or either checked sound category is at zero.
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
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.sound.sampled.AudioFormat;

import net.minecraft.class_1111;
import net.minecraft.class_1113;
import net.minecraft.class_1144;
import net.minecraft.class_1146;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_4234;

public final class VideoAudio {
	private static final Map<class_2338, VideoSound> PLAYING = new HashMap<>();

	private VideoAudio() {
	}

	public static void tick(class_310 minecraft) {
		if (minecraft.field_1687 == null
			|| minecraft.field_1724 == null
			|| minecraft.field_1690.method_1630(class_3419.field_15245) <= 0
			|| minecraft.field_1690.method_1630(class_3419.field_15250) <= 0
		) {
			reset();
			return;
		}
		// Distances are compared squared, and the cast to double keeps distance * distance from
		// overflowing int. Sorting puts the nearest displays first.
		var nearest = LoadedDisplays.all()
			.stream()
			.filter(entity -> entity.method_10997() == minecraft.field_1687)
			.filter(entity -> entity.audio)
			.filter(entity -> entity.audioSettings.volumePercent() > 0)
			.filter(entity -> !entity.image.isEmpty())
			.filter(entity -> entity.column == 0 && entity.row == 0)
			.filter(entity -> !entity.method_11015())
			.filter(entity -> minecraft.field_1724.method_5707(center(entity))
				< (double) entity.audioSettings.distance() * entity.audioSettings.distance())
			.sorted(Comparator.comparingDouble(entity -> minecraft.field_1724.method_5707(center(entity))))
			.toList();
		var wanted = new HashSet<class_2338>();
		for (var entity : nearest) {
			var entry = ClientImages.get(entity.image);
			if (entry == null) {
				// A display whose image is not loaded yet is left out of wanted, so any sound
				// already playing for it is stopped below.
				ClientImages.request(entity.method_11016(), entity.image);
				continue;
			}
			if (entry.video == null || !entry.video.hasAudio()) {
				continue;
			}
			var pos = entity.method_11016();
			wanted.add(pos);
			var old = PLAYING.get(pos);
			// Keep an unchanged sound, giving a fresh one time to start before replacing it
			if (old != null
				&& old.entity == entity
				&& old.hash.equals(entity.image)
				&& old.settings.equals(entity.audioSettings)
				&& !old.method_4793()
				&& (minecraft.method_1483().method_4877(old) || System.nanoTime() - old.created < 2_000_000_000L)
			) {
				continue;
			}
			// The old sound is stopped before its replacement is stored, keeping one sound per
			// position.
			if (old != null) {
				minecraft.method_1483().method_4870(old);
			}
			var sound = new VideoSound(entity, entry.video);
			PLAYING.put(pos, sound);
			minecraft.method_1483().method_4873(sound);
		}
		var iterator = PLAYING.entrySet().iterator();
		while (iterator.hasNext()) {
			var entry = iterator.next();
			if (!wanted.contains(entry.getKey())) {
				minecraft.method_1483().method_4870(entry.getValue());
				iterator.remove();
			}
		}
	}

	public static void reset() {
		var minecraft = class_310.method_1551();
		PLAYING.values().forEach(minecraft.method_1483()::method_4870);
		PLAYING.clear();
	}

	public static int activeCount() {
		return PLAYING.size();
	}

	public static int audibleCount() {
		var manager = class_310.method_1551().method_1483();
		return (int) PLAYING.values().stream().filter(manager::method_4877).count();
	}

	public static class_243 center(DisplayEntity entity) {
		var face = entity.method_11010().method_11654(DisplayBlock.FACING);
		var right = Surface.right(face);
		var up = Surface.up(face);
		// The origin is the top left block, so the middle of a 3 by 2 display lies 1 block along
		// right and 0.5 down. Depth adds 1/64 beyond the surface.
		var horizontal = (entity.width - 1) / 2D;
		var vertical = -(entity.height - 1) / 2D;
		var depth = Surface.depth(((DisplayBlock) entity.method_11010().method_26204()).plane())
			+ (1 / 64D);
		return class_243.method_24953(entity.method_11016())
			.method_1031(right.method_10148() * horizontal + up.method_10148() * vertical + face.method_10148() * depth,
				right.method_10164() * horizontal + up.method_10164() * vertical + face.method_10164() * depth,
				right.method_10165() * horizontal + up.method_10165() * vertical + face.method_10165() * depth);
	}

	// Smoothstep fade over the outer fifth of the audible radius
	public static float edgeGain(double distance, int radius) {
		// Example: radius 20 gives an edge of 4. At distance 18 fade is 0.5 and the gain is 0.5 *
		// 0.5 * 2 = 0.5. At 16 or closer it is 1, and at 20 or beyond it is 0.
		var edge = radius * 0.2D;
		var fade = Math.clamp((radius - distance) / edge, 0, 1);
		return (float) (fade * fade * (3 - 2 * fade));
	}

	// Endlessly loops 22.05 kHz 16-bit little-endian mono PCM
	public static final class PcmLoopStream implements class_4234 {
		private final ByteBuffer pcm;
		private int cursor;
		private boolean closed;

		public PcmLoopStream(byte[] pcm, double seconds) {
			this(ByteBuffer.wrap(pcm), seconds);
		}

		public PcmLoopStream(ByteBuffer pcm, double seconds) {
			if (pcm.remaining() == 0 || (pcm.remaining() & 1) != 0) {
				throw new IllegalArgumentException("Nonempty 16-bit mono PCM required");
			}
			this.pcm = pcm.slice().asReadOnlyBuffer();
			// The start sample is seconds * 22050 modulo the sample count, doubled to a byte
			// offset. A 1 s clip read from 2.5 s starts at sample 11025, byte 22050.
			cursor = Math.floorMod((long) (seconds * 22_050), this.pcm.limit() / 2) * 2;
		}

		public AudioFormat method_19719() {
			return new AudioFormat(22_050, 16, 1, true, false);
		}

		public ByteBuffer method_19720(int requested) {
			if (requested < 0 || requested > 176_400) {
				throw new IllegalArgumentException("Invalid audio read size");
			}
			// Odd requests are rounded down to whole samples, e.g. 7 bytes to 6, and a closed
			// stream yields an empty buffer.
			var result = ByteBuffer.allocateDirect(closed ? 0 : requested & ~1);
			while (result.hasRemaining()) {
				var count = Math.min(result.remaining(), pcm.limit() - cursor);
				result.put(pcm.slice(cursor, count));
				// Wraps to the start of the clip, so a request longer than the clip repeats it.
				cursor = (cursor + count) % pcm.limit();
			}
			return result.flip();
		}

		public void close() {
			closed = true;
		}
	}

	private static final class VideoSound extends StreamingSound {
		final DisplayEntity entity;
		final String hash;
		final LoopVideo video;
		final AudioSettings settings;
		final long created = System.nanoTime();

		VideoSound(DisplayEntity entity, LoopVideo video) {
			super(class_3414.method_47908(ImageBlockMod.id("video_loop")), class_3419.field_15245, class_1113.method_43221());
			this.entity = entity;
			this.hash = entity.image;
			this.video = video;
			this.settings = entity.audioSettings;
			field_5446 = true;
			field_5451 = 0;
			// The initial gain is the configured gain scaled by the edge fade at the player's
			// current distance.
			field_5442 = settings.gain();
			field_5441 = 1;
			var position = center(entity);
			field_5439 = position.field_1352;
			field_5450 = position.field_1351;
			field_5449 = position.field_1350;
			var player = class_310.method_1551().field_1724;
			if (player != null) {
				field_5442 *= edgeGain(Math.sqrt(player.method_5707(position)), settings.distance());
			}
		}

		@Override
		public class_1146 method_4783(class_1144 manager) {
			var events = super.method_4783(manager);
			// Stream the sound and use the configured attenuation distance
			if (events != null && field_5444 != class_1144.field_5592 && field_5444 != class_1144.field_42936) {
				field_5444 = new class_1111(field_5444.method_4767(), field_5444.method_4771(), field_5444.method_4772(),
					field_5444.method_4894(), field_5444.method_4768(), true, false, settings.distance());
			}
			return events;
		}

		public void method_16896() {
			// Stops itself once the display changes image or settings, turns audio off, or reports
			// true from method_11015. tick then starts a fresh sound if the display is still
			// wanted.
			if (entity.method_11015()
				|| !entity.audio
				|| !hash.equals(entity.image)
				|| !settings.equals(entity.audioSettings)
			) {
				method_24876();
				return;
			}
			var minecraft = class_310.method_1551();
			if (minecraft.field_1724 != null) {
				field_5442 = settings.gain()
					* edgeGain(Math.sqrt(minecraft.field_1724.method_5707(center(entity))), settings.distance());
			}
		}

		@Override
		public CompletableFuture<class_4234> audioStream() {
			return CompletableFuture.completedFuture(
				new PcmLoopStream(video.audio(), ClientImages.playbackSeconds())
			);
		}
	}
}
