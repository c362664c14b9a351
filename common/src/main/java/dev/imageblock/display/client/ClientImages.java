/*
 * Holds client images by content hash together with their GPU textures, and fetches missing ones
 * from local storage or, failing that, from the server in chunks. Each Entry has a plain and an
 * rgb texture slot. Slots prepare pixels on the playback pool and upload them through the queue
 * that extract drains, and extract also advances the frame counter that visibility is judged by.
 * tick keeps memory under budget and warms textures for the nearest displays, and reset bumps
 * generation so that results of earlier async work are discarded.
 */
package dev.imageblock.display.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.FilterMode;

import dev.imageblock.display.ChunkTransfer;
import dev.imageblock.display.DisplayEntity;
import dev.imageblock.display.ImageBlockMod;
import dev.imageblock.display.ImageFiles;
import dev.imageblock.display.ImageSettings;
import dev.imageblock.display.LoopVideo;
import dev.imageblock.display.Wire;
import dev.imageblock.display.platform.ClientLoaderBridge;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.storage.LevelResource;

public final class ClientImages {
	/**
	 * The scales map 0..1 coordinates onto the used part of a square texture as width/side and
	 * height/side: a width of 200 on a side of 256 makes u(1) equal 0.78125.
	 */
	public record Texture(Identifier id, float uScale, float vScale) {
		public float u(float coordinate) { return coordinate * uScale; }
		public float v(float coordinate) { return coordinate * vScale; }
	}

	private static final class DisplayTexture extends AbstractTexture {
		private final boolean animated;
		DisplayTexture(String hash, PreparedTexture pixels, boolean animated) {
			int side = pixels.side(), levels = pixels.levels();
			this.animated = animated;
			GpuDevice device = RenderSystem.getDevice();
			try {
				texture = device.createTexture(() -> "Image Block " + hash, 5, GpuFormat.RGBA8_UNORM, side, side, 1, levels);
				textureView = device.createTextureView(texture);
				sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR, true);
				update(pixels);
			} catch (RuntimeException | Error failure) {
				close();
				throw failure;
			}
		}
		void update(PreparedTexture pixels) { TextureUploads.upload(texture, pixels, animated); }
	}

	/**
	 * Two threads and at most eight queued tasks; beyond that, execute throws
	 * RejectedExecutionException, which the callers in this class catch and treat as a dropped
	 * job.
	 */
	public static final ThreadPoolExecutor IO = new ThreadPoolExecutor(2, 2, 30, TimeUnit.SECONDS,
			new ArrayBlockingQueue<>(8), r -> {
					Thread t = new Thread(r, "imageblock-import"); t.setDaemon(true); return t;
			});
	private static final ThreadPoolExecutor PLAYBACK = new ThreadPoolExecutor(2, 2, 30, TimeUnit.SECONDS,
			new ArrayBlockingQueue<>(16), r -> {
					Thread t = new Thread(r, "imageblock-playback"); t.setDaemon(true); return t;
			});
	/**
	 * Shared limit for textures, decoded pixels and cached frames together, enforced in tick.
	 */
	private static final long MEMORY_BUDGET = 160L * 1024 * 1024;
	private static final int WARM_SLOTS_PER_TICK = 2;
	private static final TextureFrameCache FRAMES = new TextureFrameCache(32L * 1024 * 1024);
	private static final FrameUploadQueue UPLOADS = new FrameUploadQueue();
	private static final Map<String, Entry> IMAGES = new LinkedHashMap<>(16, 0.75F, true);
	private static final Map<String, Long> REQUESTS = new HashMap<>();
	private static final Map<UUID, Incoming> TRANSFERS = new HashMap<>();
	private static final Set<String> DECODING = new HashSet<>();
	private static final Set<String> LOCAL_MISSES = new HashSet<>();
	private record Incoming(String hash, ChunkTransfer chunks, long expires) {}
	private record DisplayDemand(List<DisplayEntity> loaded, Map<String, Integer> filters) {}
	/**
	 * Bumped by reset. Async callbacks capture it and do nothing if it has changed, so work begun
	 * before a reset cannot touch the new state.
	 */
	private static int generation;
	/**
	 * Starts at 2 so that a slot with lastDrawn -1 fails visible's test lastDrawn >= renderFrame -
	 * 2 from the very start.
	 */
	private static long renderFrame = 2;
	private static long lastRequest;

	public static void extract() {
		UPLOADS.drain(2_000_000L);
		++renderFrame;
	}

	public static final class Entry {
		public final BufferedImage pixels;
		public final byte[] png;
		public final LoopVideo video;
		private final String hash;
		/**
		 * normal serves plain displays and rgb serves displays with the rgb setting; in filter
		 * masks, bit 1 stands for normal and bit 2 for rgb.
		 */
		private final Slot normal = new Slot(false), rgb = new Slot(true);
		private final boolean opaque;
		private volatile boolean closed;
		private final LinkedHashMap<Integer, BufferedImage> decoded = new LinkedHashMap<>(4, .75F, true);
		private volatile long decodedBytes;

		Entry(ImageFiles.Image image) {
			hash = image.hash(); pixels = image.pixels(); png = image.png(); video = image.video();
			// Videos count as opaque; a still image is not opaque if any pixel has alpha below
			// 0xff.
			opaque = video != null || opaque(pixels);
		}
		public boolean opaque() { return opaque; }

		private static boolean opaque(BufferedImage image) {
			if (!image.getColorModel().hasAlpha()) return true;
			int[] row = new int[image.getWidth()];
			for (int y = 0; y < image.getHeight(); y++) {
				image.getRGB(0, y, row.length, 1, row, 0, row.length);
				for (int pixel : row) if ((pixel >>> 24) != 0xff) return false;
			}
			return true;
		}
		private long memory() {
			int w = pixels.getWidth(), h = pixels.getHeight();
			return (long) w * h * 4 + normal.memory() + rgb.memory() + png.length + decodedBytes
					+ (video == null ? 0 : video.auxiliaryBytes());
		}
		private BufferedImage frame(int index) throws IOException {
			// Frame 0 is the entry's own pixels. Later frames are decoded under the lock, because
			// two playback threads may ask for frames at once.
			if (index == 0) return pixels;
			synchronized (decoded) {
				if (closed) throw new CancellationException();
				BufferedImage cached = decoded.get(index);
				if (cached != null) return cached;
				BufferedImage decodedFrame = video.frame(index);
				if (closed) throw new CancellationException();
				decoded.put(index, decodedFrame);
				while (decoded.size() > 2) { var oldest = decoded.keySet().iterator(); oldest.next(); oldest.remove(); }
				// The estimate uses the newest frame's size for every cached frame: two 640x360
				// frames count as 640*360*4*2 = 1,843,200 bytes.
				decodedBytes = (long) decodedFrame.getWidth() * decodedFrame.getHeight() * 4 * decoded.size();
				return decodedFrame;
			}
		}
		private long lastDrawn() { return Math.max(normal.lastDrawn, rgb.lastDrawn); }
		private boolean visible() { return normal.visible() || rgb.visible(); }
		private void releaseUnused(int needed) {
			// The less recently drawn slot is offered first. A slot closes only if it is unneeded,
			// not visible, and the other slot still has a GPU texture. When both slots qualify,
			// the older one closes, and the newer one then keeps its texture because its
			// alternative is gone.
			Slot older = normal.lastDrawn <= rgb.lastDrawn ? normal : rgb;
			Slot newer = older == normal ? rgb : normal;
			older.releaseUnused((needed & (older.filter ? 2 : 1)) != 0, newer);
			newer.releaseUnused((needed & (newer.filter ? 2 : 1)) != 0, older);
		}

		public Texture texture(String hash, boolean filter) {
			if (closed) return null;
			Slot selected = filter ? rgb : normal;
			selected.lastDrawn = renderFrame;
			Texture result = selected.texture(hash);
			if (result != null) return result;
			// While the requested slot has no texture, the other slot's texture is shown instead
			// and marked drawn, so it is not released in the meantime.
			Slot previous = filter ? normal : rgb;
			if (previous.texture != null) { previous.lastDrawn = renderFrame; return previous.texture; }
			return null;
		}
		public boolean ready(boolean filter) { return !closed && (filter ? rgb : normal).gpu != null; }
		private int warm(String hash, int filters, int budget) {
			if (closed) return 0;
			int used = 0;
			// Starts preparation for each requested slot that has no GPU texture yet, at most
			// budget of them, and returns how many it started.
			if ((filters & 1) != 0 && normal.gpu == null && used < budget) { normal.texture(hash); used++; }
			if ((filters & 2) != 0 && rgb.gpu == null && used < budget) { rgb.texture(hash); used++; }
			return used;
		}

		private final class Slot {
			private final boolean filter;
			private Texture texture;
			private DisplayTexture gpu;
			private long uploaded = Long.MIN_VALUE;
			private long pendingFrame;
			private long lastDrawn = -1;
			private CompletableFuture<PreparedTexture> pending;
			Slot(boolean filter) { this.filter = filter; }
			/**
			 * True if the slot was drawn in this render frame or in one of the two before it.
			 */
			private boolean visible() { return lastDrawn >= renderFrame - 2; }
			private void releaseUnused(boolean needed, Slot alternative) {
				if (!needed && !visible() && alternative.gpu != null) close();
			}
			private long memory() {
				if (gpu != null) {
					// A filtered texture is sized at three times the image's longer side.
					int side = Math.max(pixels.getWidth(), pixels.getHeight()) * (filter ? 3 : 1);
					return ImageMipmaps.bytes(side, side);
				}
				return pending != null && pending.isDone() && !pending.isCompletedExceptionally()
						? pending.join().bytes()
						: 0;
			}
			private Texture texture(String hash) {
				// Videos advance 12 frames per second of playback time, so 2.5 seconds targets
				// frame 30; still images always target frame 0.
				long target = video == null ? 0 : (long) Math.floor(playbackSeconds() * 12.0);
				// A preparation that is more than one frame ahead of the target is cancelled.
				if (pending != null && pendingFrame > target + 1) { pending.cancel(false); pending = null; }
				if (pending != null && pending.isDone() && pendingFrame <= target) UPLOADS.offer(this, this::uploadPending);
				// If the target frame is already shown, the next frame is prefetched: with
				// uploaded 30 and target 30, frame 31 is prepared. A still image prepares frame 0
				// once and then stops, since uploaded equals target and there is no video.
				if (pending == null && (uploaded != target || video != null))
					prepare(hash, uploaded == target ? target + 1 : target);
				return texture;
			}
			private void uploadPending() {
				// This runs later from the upload queue, so by then the slot may have closed or
				// the clock may have moved.
				if (closed || pending == null || !pending.isDone()) return;
				long target = video == null ? 0 : (long) Math.floor(playbackSeconds() * 12.0);
				if (pendingFrame > target) return;
				CompletableFuture<PreparedTexture> finished = pending;
				pending = null;
				if (finished.isCompletedExceptionally()) return;
				// A result older than the frame already on the GPU is dropped, unless the shown
				// frame is more than one frame ahead of the target.
				if (gpu != null && pendingFrame < uploaded && uploaded <= target + 1) return;
				PreparedTexture prepared = finished.join();
				if (gpu == null) {
					Identifier id = ImageBlockMod.id("runtime/" + hash + (filter ? "_rgb" : ""));
					gpu = new DisplayTexture(hash, prepared, video != null);
					Minecraft.getInstance().getTextureManager().register(id, gpu);
					texture = new Texture(id, (float) prepared.width() / prepared.side(),
							(float) prepared.height() / prepared.side());
				} else gpu.update(prepared);
				uploaded = pendingFrame;
			}
			private void prepare(String hash, long frame) {
				// Frame numbers wrap over the video length, so frame 31 of a 24-frame loop uses
				// index 7.
				int index = video == null ? 0 : Math.floorMod(frame, video.frameCount());
				var key = new TextureFrameCache.Key(hash, index, filter);
				PreparedTexture cached = video == null ? null : FRAMES.get(key);
				pendingFrame = frame;
				if (cached != null) { pending = CompletableFuture.completedFuture(cached); return; }
				int epoch = FRAMES.generation();
				// If the playback queue is full, pending stays null and a later texture call tries
				// again.
				try {
					pending = CompletableFuture.supplyAsync(() -> {
						if (closed) throw new CancellationException();
						try {
							PreparedTexture prepared = PreparedTexture.prepare(video == null ? pixels : frame(index), filter);
							if (closed) throw new CancellationException();
							if (video != null) FRAMES.put(key, prepared, epoch);
							return prepared;
						} catch (IOException failure) { throw new CompletionException(failure); }
					}, PLAYBACK);
				} catch (RejectedExecutionException ignored) {}
			}
			private void close() {
				if (pending != null) pending.cancel(false);
				// The fields are reset so that a later texture call rebuilds the slot from
				// scratch.
				if (texture != null) { Minecraft.getInstance().getTextureManager().release(texture.id); DisplayLayers.release(texture.id); }
				pending = null; texture = null; gpu = null; uploaded = Long.MIN_VALUE; lastDrawn = -1;
			}
		}
		private void close() { closed = true; normal.close(); rgb.close(); }
	}

	public static Entry get(String hash) { return IMAGES.get(hash); }

	public static void put(ImageFiles.Image image) {
		// Duplicate hashes are ignored. A new entry clears the hash's local-miss mark and is
		// written to the disk cache in the background, with any failure ignored.
		if (IMAGES.containsKey(image.hash())) return;
		IMAGES.put(image.hash(), new Entry(image));
		LOCAL_MISSES.remove(image.hash());
		try { IO.execute(() -> { try { ClientMedia.cache().put(image); } catch (IOException ignored) {} }); }
		catch (RejectedExecutionException ignored) {}
	}

	public static double playbackSeconds() {
		Minecraft client = Minecraft.getInstance();
		// At 20 ticks per second, game time 600 plus a partial tick of 0.5 gives 30.025 seconds;
		// with no level loaded it is 0.
		return client.level == null ? 0 : (client.level.getGameTime() + client.getDeltaTracker().getGameTimeDeltaPartialTick(false))
				/ 20.0;
	}

	public static void request(BlockPos pos, String hash) {
		long now = System.currentTimeMillis();
		if (!ImageFiles.validHash(hash) || get(hash) != null || DECODING.contains(hash)
				|| TRANSFERS.values().stream().anyMatch(t -> t.hash.equals(hash))) return;
		// Each hash is first looked up locally on the IO pool. On a miss the hash is recorded and
		// request is called again, and that second call asks the server.
		if (!LOCAL_MISSES.contains(hash)) {
			int epoch = generation;
			DECODING.add(hash);
			IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
			Path local = server == null ? null : server.getWorldPath(LevelResource.ROOT).resolve("imageblock/images");
			try {
				IO.execute(() -> {
					ImageFiles.Image found = null;
					try { found = ClientMedia.load(hash, local); }
					catch (Exception ignored) {}
					ImageFiles.Image image = found;
					Minecraft.getInstance().execute(() -> {
						if (epoch != generation) return;
						DECODING.remove(hash);
						if (image != null) put(image);
						else { LOCAL_MISSES.add(hash); request(pos, hash); }
					});
				});
			} catch (RejectedExecutionException ignored) { DECODING.remove(hash); }
			return;
		}
		// Server requests are throttled: at least 250 ms between any two, 10 seconds between
		// repeats for one hash, and none while four transfers are open.
		if (now - lastRequest < 250 || now - REQUESTS.getOrDefault(hash, 0L) < 10_000 || TRANSFERS.size() >= 4) return;
		lastRequest = now;
		REQUESTS.put(hash, now);
		ClientLoaderBridge.send(new Wire(Wire.Op.REQUEST, pos, Wire.NONE, hash, 0, 0, 1, 1,
				ImageSettings.DEFAULT, new byte[0]));
	}

	public static void receive(Wire packet) {
		if (!ImageFiles.validHash(packet.text())) return;
		try {
			// A chunk with index 0 opens a transfer while fewer than four are open; if it reuses
			// an open id, it replaces that transfer.
			if (packet.index() == 0 && TRANSFERS.size() < 4)
				TRANSFERS.put(packet.transfer(),
						new Incoming(packet.text(), new ChunkTransfer(packet.total()), System.currentTimeMillis() + 60_000L));
			Incoming incoming = TRANSFERS.get(packet.transfer());
			if (incoming == null || !incoming.hash.equals(packet.text())) return;
			// Each accepted chunk pushes the expiry 60 seconds ahead, so tick removes only
			// transfers that have stalled.
			TRANSFERS.put(packet.transfer(), new Incoming(incoming.hash, incoming.chunks,
					System.currentTimeMillis() + 60_000L));
			if (incoming.chunks.append(packet.index(), packet.bytes())) {
				TRANSFERS.remove(packet.transfer());
				final byte[] png = incoming.chunks.finish();
				final int epoch = generation;
				DECODING.add(incoming.hash);
				IO.execute(() -> {
					try {
						// The assembled bytes must hash to the requested value. A mismatch or a
						// decode failure is swallowed by the catch below and stores nothing.
						if (!ImageFiles.hash(png).equals(incoming.hash))
							throw new IllegalArgumentException("Image hash mismatch");
						ImageFiles.Image image = LoopVideo.encoded(png)
								? LoopVideo.openStored(png, incoming.hash)
								: new ImageFiles.Image(png, ImageFiles.decode(png), incoming.hash);
						try { ClientMedia.cache().put(image); } catch (IOException ignored) {}
						Minecraft.getInstance().execute(() -> {
							if (epoch != generation) return;
							put(image); REQUESTS.remove(incoming.hash);
						});
					} catch (Exception ignored) {
					} finally {
						// Runs on both success and failure, freeing the hash for later requests
						// unless a reset happened in between.
						Minecraft.getInstance().execute(() -> { if (epoch == generation) DECODING.remove(incoming.hash); });
					}
				});
			}
		} catch (IllegalArgumentException | RejectedExecutionException ignored) {
			// Rejected input or a full IO pool drops the transfer and clears its decoding mark.
			TRANSFERS.remove(packet.transfer()); DECODING.remove(packet.text());
		}
	}

	public static void tick() {
		long now = System.currentTimeMillis();
		TRANSFERS.entrySet().removeIf(entry -> entry.getValue().expires < now);
		REQUESTS.entrySet().removeIf(entry -> now - entry.getValue() > 60_000);
		DisplayDemand demand = demand();
		long resident = TextureUploads.bytes() + IMAGES.values().stream().mapToLong(Entry::memory).sum();
		// When over budget, each entry first releases any slots that its loaded displays do not
		// need.
		if (resident > MEMORY_BUDGET) {
			for (var image : IMAGES.entrySet())
				image.getValue().releaseUnused(demand.filters.getOrDefault(image.getKey(), 0));
			resident = TextureUploads.bytes() + IMAGES.values().stream().mapToLong(Entry::memory).sum();
		}
		long bytes = FRAMES.bytes() + resident;
		// If cached frames push the total over budget, whole entries are evicted, least recently
		// drawn first. Visible entries and any image a loaded display shows are skipped.
		if (bytes > MEMORY_BUDGET) {
			var oldest = new ArrayList<>(IMAGES.entrySet());
			oldest.sort(Comparator.comparingLong(entry -> entry.getValue().lastDrawn()));
			for (var image : oldest) {
				if (bytes <= MEMORY_BUDGET) break;
				Entry entry = image.getValue();
				if (entry.visible() || demand.filters.containsKey(image.getKey())) continue;
				bytes -= entry.memory(); entry.close(); IMAGES.remove(image.getKey());
			}
		}
		warmLoaded(demand);
	}

	/**
	 * For each image shown by a display in the current level, gathers the OR of its displays' slot
	 * bits and its nearest display. Both results come back ordered by that display's distance from
	 * the player.
	 */
	private static DisplayDemand demand() {
		Minecraft client = Minecraft.getInstance();
		if (client.level == null) return new DisplayDemand(List.of(), Map.of());
		var nearest = new HashMap<String, DisplayEntity>();
		var distances = new HashMap<String, Double>();
		var required = new HashMap<String, Integer>();
		for (DisplayEntity entity : LoadedDisplays.all()) {
			if (entity.getLevel() != client.level || entity.isRemoved() || entity.image.isEmpty()) continue;
			BlockPos pos = entity.getBlockPos();
			double distance = client.player == null ? 0
					: client.player.distanceToSqr(pos.getX() + .5, pos.getY() + .5, pos.getZ() + .5);
			// A plain display and an rgb display of the same image give 1 | 2 = 3.
			required.merge(entity.image, entity.settings.rgb() ? 2 : 1, (existing, added) -> existing | added);
			if (distance < distances.getOrDefault(entity.image, Double.POSITIVE_INFINITY)) {
				nearest.put(entity.image, entity); distances.put(entity.image, distance);
			}
		}
		List<DisplayEntity> loaded = nearest.values().stream()
				.sorted(Comparator.comparingDouble(entry -> distances.get(entry.image))).toList();
		var filters = new LinkedHashMap<String, Integer>();
		for (DisplayEntity entity : loaded) filters.put(entity.image, required.get(entity.image));
		return new DisplayDemand(loaded, filters);
	}

	private static void warmLoaded(DisplayDemand demand) {
		// Missing images are requested nearest first; then at most two slots are warmed per tick,
		// in the same order.
		if (Minecraft.getInstance().player != null)
			for (DisplayEntity entity : demand.loaded)
				if (!IMAGES.containsKey(entity.image)) request(entity.getBlockPos(), entity.image);

		int budget = WARM_SLOTS_PER_TICK;
		for (var image : demand.filters.entrySet()) {
			Entry entry = IMAGES.get(image.getKey());
			if (entry != null) budget -= entry.warm(image.getKey(), image.getValue(), budget);
			if (budget == 0) return;
		}
	}

	public static void reset() {
		// Bumped first so that callbacks already queued see a different epoch and do nothing.
		++generation;
		IMAGES.values().forEach(Entry::close); IMAGES.clear();
		TextureUploads.clear(); UPLOADS.clear(); PLAYBACK.getQueue().clear(); FRAMES.clear();
		REQUESTS.clear(); TRANSFERS.clear(); DECODING.clear(); LOCAL_MISSES.clear();
		lastRequest = 0; renderFrame = 2;
	}
}
