/*
 * Keeps a client-side cache of images and looping videos keyed by content hash, builds GPU
 * textures from them on demand, and holds their memory under a fixed budget. A missing image is
 * first looked for on disk through ClientMedia; only after a miss is it requested from the server,
 * reassembled from chunked packets and decoded on the IO pool. Each Entry has a plain and an rgb
 * texture slot. Their pixels are prepared on the playback pool and uploaded through a queue that
 * extract drains once per frame. tick expires stale transfers, frees textures and then whole
 * entries by least recent draw when over budget, and warms textures for the nearest loaded
 * displays. reset bumps a generation counter so results of work started earlier are ignored.
 */
package dev.imageblock.display.client;

import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.TextureFormat;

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
import java.util.Iterator;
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

import net.minecraft.class_1044;
import net.minecraft.class_1132;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_5218;

public final class ClientImages {
    /**
     * 160 MiB (167,772,160 bytes), shared by source pixels, stored bytes, decoded frames, slot
     * textures, pending uploads and, in tick's second pass, the frame cache.
     */
    private static final long MEMORY_BUDGET = 160L << 20;
    /**
     * Caps how many slots warmLoaded may start preparing in one tick, so many new displays are
     * spread over several ticks.
     */
    private static final int WARM_SLOTS_PER_TICK = 2;

    /**
     * The scales map the 0..1 range onto the part of the square texture the image fills: a 200x100
     * image in a side-200 texture gets uScale 1.0 and vScale 0.5, so v(1) is 0.5.
     */
    public record Texture(class_2960 id, float uScale, float vScale) {
        public float u(float value) {
            return value * uScale;
        }

        public float v(float value) {
            return value * vScale;
        }
    }

    /**
     * A square texture of prepared.side() with prepared.levels() mip levels; later video frames
     * reuse it through update instead of creating a new texture.
     */
    private static final class DisplayTexture extends class_1044 {
        private final boolean animated;

        DisplayTexture(String hash, PreparedTexture prepared, boolean animated) {
            int side = prepared.side();
            int levels = prepared.levels();
            this.animated = animated;
            GpuDevice device = RenderSystem.getDevice();
            try {
                this.field_56974 = device.createTexture(() -> "Image Block " + hash, 5,
                        TextureFormat.RGBA8, side, side, 1, levels);
                this.field_60597 = device.createTextureView(this.field_56974);
                this.field_63613 = RenderSystem.getSamplerCache().method_76520(FilterMode.LINEAR, true);
                update(prepared);
            } catch (RuntimeException | Error error) {
                close();
                throw error;
            }
        }

        void update(PreparedTexture prepared) {
            TextureUploads.upload(this.field_56974, prepared, animated);
        }
    }

    /**
     * expires is a wall-clock millisecond deadline, pushed 60 seconds ahead by each accepted
     * chunk; tick drops transfers past it.
     */
    private record Incoming(String hash, ChunkTransfer chunks, long expires) {
    }

    /**
     * loaded holds the nearest display per image, nearest first; filters maps those images, in the
     * same order, to a bitmask of needed slots: 1 plain, 2 rgb, 3 both.
     */
    private record DisplayDemand(List<DisplayEntity> loaded, Map<String, Integer> filters) {
    }

    /**
     * Drains queued uploads with a fixed budget handed to the queue, then advances renderFrame,
     * the clock that Slot.lastDrawn and visibility are measured against.
     */
    public static void extract() {
        UPLOADS.drain(2_000_000L);
        renderFrame++;
    }

    /**
     * Two daemon threads and room for eight waiting tasks; once full, execute throws
     * RejectedExecutionException, which each caller catches.
     */
    public static final ThreadPoolExecutor IO = new ThreadPoolExecutor(2, 2, 30L, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(8), runnable -> {
                Thread thread = new Thread(runnable, "imageblock-import");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * Prepares slot textures with up to sixteen waiting tasks; a rejected prepare leaves nothing
     * pending, so a later frame tries again.
     */
    private static final ThreadPoolExecutor PLAYBACK = new ThreadPoolExecutor(2, 2, 30L,
            TimeUnit.SECONDS, new ArrayBlockingQueue<>(16), runnable -> {
                Thread thread = new Thread(runnable, "imageblock-playback");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * Shared prepared video frames keyed by hash, frame index and filter; its bytes count toward
     * the budget in tick's second pass.
     */
    private static final TextureFrameCache FRAMES = new TextureFrameCache(32L << 20);
    private static final FrameUploadQueue UPLOADS = new FrameUploadQueue();

    /**
     * One loaded image or video: source pixels, which are also frame 0 of a video, its stored
     * bytes, and two lazily built texture slots; closed stops further work after eviction or
     * reset.
     */
    public static final class Entry {
        public final BufferedImage pixels;
        public final byte[] png;
        public final LoopVideo video;
        private final String hash;
        private final Slot normal = new Slot(false);
        private final Slot rgb = new Slot(true);
        private final boolean opaque;
        private volatile boolean closed;
        /**
         * Access-ordered, so iteration starts at the least recently used frame, which frame
         * removes first.
         */
        private final LinkedHashMap<Integer, BufferedImage> decoded = new LinkedHashMap<>(4, 0.75f, true);
        /**
         * Volatile because frame writes it on playback threads while tick reads it through memory.
         */
        private volatile long decodedBytes;

        Entry(ImageFiles.Image image) {
            hash = image.hash(); pixels = image.pixels(); png = image.png(); video = image.video();
            // Videos count as opaque without a scan; stills are scanned once here.
            opaque = video != null || opaque(pixels);
        }

        public boolean opaque() {
            return opaque;
        }

        // True when no pixel has an alpha value below full coverage.
        private static boolean opaque(BufferedImage image) {
            // Images with no alpha channel skip the scan; others are read a row at a time,
            // stopping at the first pixel whose top byte is not 255.
            if (!image.getColorModel().hasAlpha()) return true;
            int[] row = new int[image.getWidth()];
            for (int y = 0; y < image.getHeight(); y++) {
                image.getRGB(0, y, row.length, 1, row, 0, row.length);
                for (int pixel : row) if (pixel >>> 24 != 255) return false;
            }
            return true;
        }

        /**
         * Estimated bytes: 4 per source pixel, each slot's texture or finished result, stored
         * bytes, cached frames and video auxiliary bytes. A 100x50 still with 2,000 stored bytes
         * and no textures counts 100*50*4 + 2,000 = 22,000.
         */
        private long memory() {
            int w = pixels.getWidth(), h = pixels.getHeight();
            return (long) w * h * 4L + normal.memory() + rgb.memory() + png.length
                    + decodedBytes + (video == null ? 0L : video.auxiliaryBytes());
        }

        /**
         * Runs on playback threads; the lock serialises decoding so both slots asking for one
         * index share a decode, and closed is rechecked after decoding so an evicted entry caches
         * nothing more.
         */
        private BufferedImage frame(int index) throws IOException {
            if (index == 0) return pixels;
            synchronized (decoded) {
                if (closed) throw new CancellationException();
                BufferedImage cached = decoded.get(index);
                if (cached != null) return cached;
                // Only the two most recently used decoded frames are kept.
                BufferedImage decodedFrame = video.frame(index);
                if (closed) throw new CancellationException();
                decoded.put(index, decodedFrame);
                // After a put, any third frame is removed from the front, which access order makes
                // the least recently used.
                while (decoded.size() > 2) {
                    Iterator<Integer> oldest = decoded.keySet().iterator();
                    oldest.next();
                    oldest.remove();
                }
                // Counts every cached frame at the newest frame's size: two 64x64 frames give
                // 64*64*4*2 = 32,768 bytes.
                decodedBytes = (long) decodedFrame.getWidth() * decodedFrame.getHeight() * 4L * decoded.size();
                return decodedFrame;
            }
        }

        private long lastDrawn() {
            return Math.max(normal.lastDrawn, rgb.lastDrawn);
        }

        private boolean visible() {
            return normal.visible() || rgb.visible();
        }

        /**
         * The slot drawn longer ago is tried first. A slot closes only if its demand bit is clear,
         * it is not visible and the other slot holds a GPU texture; once one closes, the other's
         * partner check fails, so at most one slot goes and a textured entry keeps a texture.
         */
        private void releaseUnused(int needed) {
            Slot older = normal.lastDrawn <= rgb.lastDrawn ? normal : rgb;
            Slot newer = older == normal ? rgb : normal;
            // Filter slots test bit 2 of needed, plain slots bit 1.
            older.releaseUnused((needed & (older.filter ? 2 : 1)) != 0, newer);
            newer.releaseUnused((needed & (newer.filter ? 2 : 1)) != 0, older);
        }

        /**
         * Marks the asked-for slot as drawn and advances its preparation; until it has a texture,
         * the other slot's texture stands in and is also marked drawn, so neither is released
         * meanwhile. Null when closed or neither slot has a texture.
         */
        public Texture texture(String hash, boolean rgb) {
            if (closed) return null;
            Slot slot = rgb ? this.rgb : normal;
            slot.lastDrawn = renderFrame;
            Texture texture = slot.texture(hash);
            if (texture != null) return texture;
            Slot fallback = rgb ? normal : this.rgb;
            if (fallback.texture != null) {
                fallback.lastDrawn = renderFrame;
                return fallback.texture;
            }
            return null;
        }

        /**
         * True once the slot has a GPU texture, even while a newer frame is still pending.
         */
        public boolean ready(boolean rgb) {
            return !closed && (rgb ? this.rgb : normal).gpu != null;
        }

        /**
         * Starts preparation for demanded slots without a GPU texture, at most remaining of them,
         * and returns how many it started. It leaves lastDrawn alone, so warming never makes a
         * slot visible.
         */
        private int warm(String hash, int filters, int remaining) {
            if (closed) return 0;
            int warmed = 0;
            if ((filters & 1) != 0 && normal.gpu == null && warmed < remaining) {
                normal.texture(hash);
                warmed++;
            }
            if ((filters & 2) != 0 && rgb.gpu == null && warmed < remaining) {
                this.rgb.texture(hash);
                warmed++;
            }
            return warmed;
        }

        /**
         * filter marks the rgb variant. uploaded is the frame number on the GPU, Long.MIN_VALUE
         * for none, and pendingFrame the number pending will deliver; numbers count 12 per second
         * of playback and are wrapped to a frame index only in prepare.
         */
        private final class Slot {
            private final boolean filter;
            private Texture texture;
            private DisplayTexture gpu;
            private long uploaded = Long.MIN_VALUE;
            private long pendingFrame;
            private long lastDrawn = -1L;
            private CompletableFuture<PreparedTexture> pending;

            Slot(boolean filter) {
                this.filter = filter;
            }

            /**
             * Drawn this frame or in either of the two before; with renderFrame starting at 2, a
             * fresh slot's -1 never counts.
             */
            private boolean visible() {
                return lastDrawn >= renderFrame - 2;
            }

            private void releaseUnused(boolean needed, Slot alternative) {
                if (!needed && !visible() && alternative.gpu != null) close();
            }

            private long memory() {
                if (gpu != null) {
                    // Estimated from the source size: a 100x50 source gives side 100 for the plain
                    // slot and 300 for the rgb slot.
                    int side = Math.max(pixels.getWidth(), pixels.getHeight()) * (filter ? 3 : 1);
                    return ImageMipmaps.bytes(side, side);
                }
                // Without a texture, a finished, successful result awaiting upload still counts;
                // running or failed work counts zero.
                if (pending != null && pending.isDone() && !pending.isCompletedExceptionally()) {
                    return pending.join().bytes();
                }
                return 0L;
            }

            private Texture texture(String hash) {
                // Videos play at 12 frames per second.
                long wanted = video == null ? 0 : (long) Math.floor(playbackSeconds() * 12.0);
                // A pending frame more than one ahead of the wanted one, as after the world clock
                // goes back, is cancelled.
                if (pending != null && pendingFrame > wanted + 1) { pending.cancel(false); pending = null; }
                // A finished frame is queued for upload only once its time has come.
                if (pending != null && pending.isDone() && pendingFrame <= wanted) {
                    UPLOADS.offer(this, this::uploadPending);
                }
                // With nothing pending, the wanted frame is prepared if it is not on the GPU, else
                // the next one: with wanted 5 and uploaded 5, frame 6 is prepared and held until
                // wanted reaches 6. A still stops after frame 0 is uploaded.
                if (pending == null && (uploaded != wanted || video != null)) prepare(hash, uploaded == wanted ? wanted + 1 : wanted);
                return texture;
            }

            /**
             * Run from the upload queue, so every condition is checked again; time may have moved
             * since the offer.
             */
            private void uploadPending() {
                if (closed || pending == null || !pending.isDone()) return;
                long wanted = video == null ? 0 : (long) Math.floor(playbackSeconds() * 12.0);
                // Too early: pending stays in place for a later try.
                if (pendingFrame > wanted) return;
                CompletableFuture<PreparedTexture> ready = pending;
                pending = null;
                // A failed or cancelled result is dropped; with pending now null, texture() starts
                // a new one.
                if (ready.isCompletedExceptionally()) return;
                // Skips a frame older than the one on the GPU, unless the GPU frame is more than
                // one ahead of wanted: uploaded 7, pending 6, wanted 6 is skipped.
                if (gpu != null && pendingFrame < uploaded && uploaded <= wanted + 1) return;
                PreparedTexture prepared = ready.join();
                if (gpu == null) {
                    class_2960 id = ImageBlockMod.id("runtime/" + hash + (filter ? "_rgb" : ""));
                    gpu = new DisplayTexture(hash, prepared, video != null);
                    class_310.method_1551().method_1531().method_4616(id, gpu);
                    // The first upload registers the texture with the client's texture manager
                    // under a per-hash id and derives the UV scales from width and height over
                    // side.
                    texture = new Texture(id, (float) prepared.width() / prepared.side(), (float) prepared.height() / prepared.side());
                } else {
                    gpu.update(prepared);
                }
                uploaded = pendingFrame;
            }

            private void prepare(String hash, long wanted) {
                // floorMod wraps the frame number so playback loops: with 30 frames, number 31
                // gives index 1 and number -1 gives 29.
                int index = video == null ? 0 : Math.floorMod(wanted, video.frameCount());
                TextureFrameCache.Key key = new TextureFrameCache.Key(hash, index, filter);
                // Only video frames use the shared cache; a still is prepared from pixels.
                PreparedTexture cached = video == null ? null : FRAMES.get(key);
                // Set before any result exists so texture() and uploadPending know which frame
                // pending holds.
                pendingFrame = wanted;
                if (cached != null) {
                    pending = CompletableFuture.completedFuture(cached);
                    return;
                }
                // The cache generation is read before the async work and passed to put with its
                // result.
                int epoch = FRAMES.generation();
                try {
                    pending = CompletableFuture.supplyAsync(() -> {
                        // closed is checked before and after preparing so an evicted entry neither
                        // does the work nor fills the cache; an IOException is wrapped so the
                        // future fails and uploadPending drops it.
                        if (closed) throw new CancellationException();
                        try {
                            PreparedTexture value = PreparedTexture.prepare(video == null ? pixels : Entry.this.frame(index), filter);
                            if (closed) throw new CancellationException();
                            if (video != null) FRAMES.put(key, value, epoch);
                            return value;
                        } catch (IOException exception) {
                            throw new CompletionException(exception);
                        }
                    }, PLAYBACK);
                } catch (RejectedExecutionException ignored) {
                    // Retried on a later frame while nothing is pending.
                }
            }

            /**
             * cancel(false) does not interrupt running work; pending is discarded, so its result
             * is never read. Resetting the fields lets a later texture() call start from nothing.
             */
            private void close() {
                if (pending != null) pending.cancel(false);
                if (texture != null) {
                    class_310.method_1551().method_1531().method_4615(texture.id);
                    DisplayLayers.release(texture.id);
                }
                pending = null; texture = null; gpu = null; uploaded = Long.MIN_VALUE; lastDrawn = -1L;
            }
        }

        /**
         * closed is set first so running preparations, which check it, stop caching frames.
         */
        private void close() {
            closed = true;
            normal.close();
            rgb.close();
        }
    }

    /**
     * Access-ordered: each get moves the hash to the end. Eviction in tick sorts by lastDrawn
     * instead.
     */
    private static final Map<String, Entry> IMAGES = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Hash to the time of its last server request; repeats within 10 seconds are refused, and tick
     * forgets entries older than 60 seconds.
     */
    private static final Map<String, Long> REQUESTS = new HashMap<>();
    /**
     * Open chunked transfers by transfer id, at most 4.
     */
    private static final Map<UUID, Incoming> TRANSFERS = new HashMap<>();
    /**
     * Hashes being loaded or decoded, so a second load is not started.
     */
    private static final Set<String> DECODING = new HashSet<>();
    /**
     * Hashes the local lookup failed to find; only these are requested from the server, and put
     * clears them.
     */
    private static final Set<String> LOCAL_MISSES = new HashSet<>();
    /**
     * Async callbacks capture this and do nothing if reset has changed it.
     */
    private static int generation;
    /**
     * Starts at 2 so Slot.visible's renderFrame - 2 is 0 and a slot at -1 is not visible.
     */
    private static long renderFrame = 2L;
    private static long lastRequest;

    public static Entry get(String hash) { return IMAGES.get(hash); }

    /**
     * Ignores a hash already held; otherwise stores it, clears its local miss and writes it to the
     * disk cache on the IO pool, dropping the write if the pool is full or it fails.
     */
    public static void put(ImageFiles.Image image) {
        if (!IMAGES.containsKey(image.hash())) {
            IMAGES.put(image.hash(), new Entry(image));
            LOCAL_MISSES.remove(image.hash());
            try { IO.execute(() -> { try { ClientMedia.cache().put(image); } catch (IOException ignored) { } }); }
            catch (RejectedExecutionException ignored) { }
        }
    }

    /**
     * The world's tick counter plus the frame's partial tick, divided by 20 for seconds; 0 with no
     * world. A counter of 240 and partial 0.5 give 12.025 seconds, frame number floor(144.3) =
     * 144.
     */
    public static double playbackSeconds() {
        class_310 client = class_310.method_1551();
        return client.field_1687 == null ? 0.0 : (client.field_1687.method_75260() + client.method_61966().method_60637(false)) / 20.0;
    }

    // Tries the local cache first; only after a local miss is the image requested from the server.
    public static void request(class_2338 display, String hash) {
        long now = System.currentTimeMillis();
        // Every case enters this branch but one: valid, absent, not loading, not being transferred
        // and already a local miss, which falls through to the server request.
        if (!ImageFiles.validHash(hash) || get(hash) != null || DECODING.contains(hash)
                || TRANSFERS.values().stream().anyMatch(transfer -> transfer.hash.equals(hash))
                || !LOCAL_MISSES.contains(hash)) {
            // Valid, absent and idle but not yet looked up locally: load it on the IO pool.
            if (ImageFiles.validHash(hash) && get(hash) == null && !DECODING.contains(hash)
                    && TRANSFERS.values().stream().noneMatch(transfer -> transfer.hash.equals(hash))) {
                int epoch = generation;
                DECODING.add(hash);
                class_1132 server = class_310.method_1551().method_1576();
                // With a server instance in the client, its world folder's imageblock/images is
                // searched too; otherwise local is null.
                Path local = server == null ? null : server.method_27050(class_5218.field_24188)
                        .resolve("imageblock/images");
                try { IO.execute(() -> { ImageFiles.Image found = null;
                        try {
                            found = ClientMedia.load(hash, local);
                        } catch (Exception ignored) {
                        }
                        ImageFiles.Image loaded = found;
                        class_310.method_1551().execute(() -> {
                            // On the client thread: a stale generation is ignored; a find is
                            // stored, a miss recorded and request called again, which now reaches
                            // the server branch.
                            if (epoch != generation) return; DECODING.remove(hash);
                            if (loaded != null) put(loaded);
                            else { LOCAL_MISSES.add(hash); request(display, hash); }
                        });
                    }); }
                catch (RejectedExecutionException ignored) { DECODING.remove(hash); }
                return;
            }
            return;
        }
        // Spacing: 250 ms since any request, 10 s since this hash's last, and fewer than 4
        // transfers; a hash asked for 3 s ago waits another 7 s.
        if (now - lastRequest < 250L || now - REQUESTS.getOrDefault(hash, 0L) < 10_000L || TRANSFERS.size() >= 4) return;
        lastRequest = now; REQUESTS.put(hash, now);
        ClientLoaderBridge.send(new Wire(Wire.Op.REQUEST, display, Wire.NONE, hash, 0, 0, 1, 1,
                ImageSettings.DEFAULT, new byte[0]));
    }

    public static void receive(Wire packet) {
        if (!ImageFiles.validHash(packet.text())) return;
        try {
            // Chunk 0 opens a transfer if fewer than 4 are open; later chunks need an open
            // transfer carrying the same hash.
            if (packet.index() == 0 && TRANSFERS.size() < 4) {
                TRANSFERS.put(packet.transfer(), new Incoming(packet.text(), new ChunkTransfer(packet.total()),
                        System.currentTimeMillis() + 60_000L));
            }
            Incoming incoming = TRANSFERS.get(packet.transfer());
            if (incoming == null || !incoming.hash.equals(packet.text())) return;
            // The record is immutable, so renewing the 60-second deadline replaces it.
            TRANSFERS.put(packet.transfer(), new Incoming(incoming.hash, incoming.chunks, System.currentTimeMillis() + 60_000L));
            // When append reports the transfer complete, it is closed and its bytes checked
            // against the hash and decoded on the IO pool.
            if (incoming.chunks.append(packet.index(), packet.bytes())) {
                TRANSFERS.remove(packet.transfer());
                byte[] png = incoming.chunks.finish();
                int epoch = generation;
                DECODING.add(incoming.hash);
                IO.execute(() -> {
                    try {
                        // A mismatch or decode error is swallowed; finally still clears DECODING,
                        // and since REQUESTS keeps the hash, the server is asked again only after
                        // 10 seconds.
                        if (!ImageFiles.hash(png).equals(incoming.hash)) throw new IllegalArgumentException("Image hash mismatch");
                        ImageFiles.Image decoded = LoopVideo.encoded(png)
                                ? LoopVideo.openStored(png, incoming.hash)
                                : new ImageFiles.Image(png, ImageFiles.decode(png), incoming.hash);
                        try { ClientMedia.cache().put(decoded); } catch (IOException ignored) { }
                        // Only a successful decode clears REQUESTS, under the same generation
                        // check.
                        class_310.method_1551().execute(() -> { if (epoch == generation) { put(decoded); REQUESTS.remove(incoming.hash); } });
                    } catch (Exception ignored) {
                    } finally { class_310.method_1551().execute(() -> { if (epoch == generation) DECODING.remove(incoming.hash); }); }
                });
            }
        } catch (IllegalArgumentException | RejectedExecutionException ignored) { TRANSFERS.remove(packet.transfer()); DECODING.remove(packet.text()); }
    }

    public static void tick() {
        long now = System.currentTimeMillis();
        TRANSFERS.entrySet().removeIf(entry -> entry.getValue().expires < now);
        REQUESTS.entrySet().removeIf(entry -> now - entry.getValue() > 60_000L);
        DisplayDemand demand = demand();
        // First pass: over budget, each entry may free one unneeded, invisible slot; the frame
        // cache is not counted here.
        long total = TextureUploads.bytes() + IMAGES.values().stream().mapToLong(Entry::memory).sum();
        if (total > MEMORY_BUDGET) for (Map.Entry<String, Entry> entry : IMAGES.entrySet()) entry.getValue()
                .releaseUnused(demand.filters.getOrDefault(entry.getKey(), 0));
        // Second pass adds the frame cache, which slot releases do not shrink.
        total = TextureUploads.bytes() + IMAGES.values().stream().mapToLong(Entry::memory).sum();
        total += FRAMES.bytes();
        if (total > MEMORY_BUDGET) {
            List<Map.Entry<String, Entry>> oldest = new ArrayList<>(IMAGES.entrySet());
            // Least recently drawn first; entries never drawn (-1) go first.
            oldest.sort(Comparator.comparingLong(entry -> entry.getValue().lastDrawn()));
            for (Map.Entry<String, Entry> entry : oldest) {
                if (total <= MEMORY_BUDGET) break;
                Entry image = entry.getValue();
                // Visible or demanded entries are kept even over budget.
                if (image.visible() || demand.filters.containsKey(entry.getKey())) continue;
                // Memory is read before close, since close drops the slot textures it counts.
                total -= image.memory(); image.close(); IMAGES.remove(entry.getKey());
            }
        }
        warmLoaded(demand);
    }

    /**
     * Skips displays in another world, those whose method_11015 is true and those without an
     * image. Distance is to the block centre, 0 without a player.
     */
    private static DisplayDemand demand() {
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null) return new DisplayDemand(List.of(), Map.of());
        Map<String, DisplayEntity> nearest = new HashMap<>();
        Map<String, Double> distances = new HashMap<>();
        Map<String, Integer> required = new HashMap<>();
        for (DisplayEntity display : LoadedDisplays.all()) {
            if (display.method_10997() != client.field_1687 || display.method_11015() || display.image.isEmpty()) continue;
            class_2338 position = display.method_11016();
            double distance = client.field_1724 == null ? 0.0 : client.field_1724.method_5649(
                    position.method_10263() + 0.5, position.method_10264() + 0.5, position.method_10260() + 0.5);
            // Bits are OR-merged: one plain and one rgb display of the same image give 3.
            required.merge(display.image, display.settings.rgb() ? 2 : 1, (left, right) -> left | right);
            if (distance < distances.getOrDefault(display.image, Double.POSITIVE_INFINITY)) {
                nearest.put(display.image, display); distances.put(display.image, distance);
            }
        }
        List<DisplayEntity> loaded = nearest.values().stream().sorted(Comparator.comparingDouble(display
                -> distances.get(display.image))).toList();
        LinkedHashMap<String, Integer> filters = new LinkedHashMap<>();
        for (DisplayEntity display : loaded) filters.put(display.image, required.get(display.image));
        return new DisplayDemand(loaded, filters);
    }

    /**
     * Requests images missing for the nearest displays, within request's own spacing, then warms
     * at most WARM_SLOTS_PER_TICK slots, nearest image first; an image needing both slots uses the
     * whole allowance.
     */
    private static void warmLoaded(DisplayDemand demand) {
        if (class_310.method_1551().field_1724 != null) for (DisplayEntity display : demand.loaded) {
            if (!IMAGES.containsKey(display.image)) request(display.method_11016(), display.image);
        }
        int uploaded = 0;
        for (Map.Entry<String, Integer> entry : demand.filters.entrySet()) {
            Entry image = IMAGES.get(entry.getKey());
            // The allowance passed on shrinks as slots are started.
            if (image != null) uploaded += image.warm(entry.getKey(), entry.getValue(), WARM_SLOTS_PER_TICK - uploaded);
            if (uploaded == WARM_SLOTS_PER_TICK) return;
        }
    }

    /**
     * Bumping generation first makes already queued callbacks ignore their results; all maps,
     * queues and counters then return to their starting values.
     */
    public static void reset() {
        generation++;
        IMAGES.values().forEach(Entry::close); IMAGES.clear(); TextureUploads.clear(); UPLOADS.clear(); PLAYBACK.getQueue().clear(); FRAMES.clear(); REQUESTS.clear(); TRANSFERS.clear(); DECODING.clear(); LOCAL_MISSES.clear(); lastRequest = 0L; renderFrame = 2L;
    }
}
