/*
 * Runs the server side of display editing: it authorizes wand clicks, builds rectangular surfaces
 * from two corner clicks, receives chunked media uploads, and streams stored images to clients.
 * All per-player bookkeeping lives in a `State` per server instance, touched from the server
 * thread. File validation, writing and reading go to a single-threaded executor, whose results are
 * posted back with `server.execute` and re-checked against the world before anything changes.
 * `tick` drains download queues a few chunks at a time, and `disconnect` and `stopped` discard
 * per-player state and the executor.
 */
package dev.imageblock.display;

import dev.imageblock.display.platform.LoaderBridge;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

public final class DisplayServer {

    /**
     * Keyed by identity so each server instance gets its own state. It is created lazily by
     * `state` and dropped in `stopped`.
     */
    private static final Map<MinecraftServer, State> STATES = new IdentityHashMap<>();

    private static final class State {
        /**
         * One daemon worker with at most 16 waiting tasks. With the default abort policy, a
         * further `execute` throws `RejectedExecutionException`, which `receive` reports to the
         * player.
         */
        final ThreadPoolExecutor io = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(16), r -> { Thread t = new Thread(r, "imageblock-storage"); t.setDaemon(true); return t; });
        final Map<UUID, Upload> uploads = new HashMap<>();
        final Map<UUID, ArrayDeque<Download>> downloads = new HashMap<>();
        /**
         * Time of each player's last upload start or edit, shared by the 2-second upload limit and
         * the 500 ms edit limit.
         */
        final Map<UUID, Long> edits = new HashMap<>();
        final Map<UUID, Long> requests = new HashMap<>();
        final Map<UUID, Corner> corners = new HashMap<>();
        /**
         * Players whose completed upload is being validated or written, mapped to the declared
         * total. An entry blocks new uploads and edits until the worker's server-thread callback
         * removes it.
         */
        final Map<UUID, Integer> processing = new HashMap<>();
        /**
         * Packet counts per player inside the one-second window that began at `packetWindow`.
         */
        final Map<UUID, Integer> packetCounts = new HashMap<>();
        long packetWindow;
    }

    private record Corner(ResourceKey<Level> dimension, BlockPos pos) {}

    /**
     * `boundary` is the display id of the clicked tile when the upload began, compared again
     * before the image is applied.
     */
    private record Upload(Wire begin, Surface surface, ChunkTransfer data, long expires, UUID boundary) {}

    private static final class Download {
        /**
         * `index` is the next chunk to send, and `id` is a fresh transfer id for each download.
         */
        final BlockPos pos; final UUID id = UUID.randomUUID(); final String hash; final byte[] bytes; int index;
        Download(BlockPos pos, String hash, byte[] bytes) { this.pos = pos; this.hash = hash; this.bytes = bytes; }
    }

    private static State state(MinecraftServer server) {
        return STATES.computeIfAbsent(server, ignored -> new State());
    }

    private static Path directory(MinecraftServer server) {
        return server.getWorldPath(LevelResource.ROOT).resolve("imageblock/images");
    }

    public static void register() {
        LoaderBridge.registerServerEvents();
    }

    /**
     * Clears the player's uploads, downloads, timers, packet count and pending corner. A
     * `processing` entry stays until the worker's callback removes it.
     */
    public static void disconnect(ServerPlayer player) {
        State s = STATES.get(player.serverLevel().getServer());
        if (s != null) {
            UUID id = player.getUUID();
            s.uploads.remove(id);
            s.downloads.remove(id);
            s.edits.remove(id);
            s.requests.remove(id);
            s.packetCounts.remove(id);
            s.corners.remove(id);
        }
    }

    /**
     * `shutdownNow` interrupts the running task and discards queued ones, so later callbacks for
     * this server may never run.
     */
    public static void stopped(MinecraftServer server) {
        State s = STATES.remove(server);
        if (s != null) s.io.shutdownNow();
    }

    // Checks wand, reach, protection and ownership for the clicked tile.
    private static void authorizeTile(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.serverLevel();
        if (player.isSpectator() || !player.mayBuild() || player.distanceToSqr(Vec3.atCenterOf(pos)) > 64.0
                || (!player.getMainHandItem().is(ImageBlockMod.WAND) && !player.getOffhandItem().is(ImageBlockMod.WAND))) {
            throw new IllegalArgumentException("Hold the Image Wand and stand within 8 blocks");
        }
        if (!level.hasChunkAt(pos)) throw new IllegalArgumentException("Display is not loaded");
        boolean admin = player.hasPermissions(2);
        if (!player.mayInteract(level, pos) || !level.getWorldBorder().isWithinBounds(pos)) {
            throw new IllegalArgumentException("Display is protected");
        }
        if (!(level.getBlockEntity(pos) instanceof DisplayEntity entity)) {
            throw new IllegalArgumentException("Display changed");
        }
        if (entity.owner != null && !entity.owner.equals(player.getUUID()) && !admin) {
            throw new IllegalArgumentException("Only the display owner or an operator can edit it");
        }
    }

    /**
     * The clicked tile gets the full check including wand and reach. Every tile of the surface
     * found from it is then checked without reach, so distant tiles of a large display still pass.
     */
    private static Surface authorized(ServerPlayer player, BlockPos pos) {
        authorizeTile(player, pos);
        Surface surface = Surface.find(player.serverLevel(), pos);
        for (BlockPos tile : surface.tiles()) authorizeTile(player, tile, false);
        return surface;
    }

    /**
     * With `requireReach` false, the wand, distance, spectator and `mayBuild` checks are skipped.
     * Loading, interaction rights, world border and ownership are still enforced.
     */
    private static void authorizeTile(ServerPlayer player, BlockPos pos, boolean requireReach) {
        if (requireReach) { authorizeTile(player, pos); return; }
        ServerLevel level = player.serverLevel();
        if (!level.hasChunkAt(pos) || !player.mayInteract(level, pos) || !level.getWorldBorder().isWithinBounds(pos)
                || !(level.getBlockEntity(pos) instanceof DisplayEntity e)) {
            throw new IllegalArgumentException("Display is protected or unloaded");
        }
        if (e.owner != null && !e.owner.equals(player.getUUID()) && !player.hasPermissions(2)) {
            throw new IllegalArgumentException("Only the display owner or an operator can edit it");
        }
    }

    /**
     * The first click stores a corner, and a click in the same dimension as the stored corner
     * completes the rectangle. A stored corner from another dimension is replaced instead.
     */
    public static void selectCorner(ServerPlayer player, BlockPos pos) {
        try {
            authorizeTile(player, pos);
            State state = state(player.serverLevel().getServer());
            UUID id = player.getUUID();
            if (state.processing.containsKey(id) || state.uploads.containsKey(id)) throw new IllegalArgumentException("Wait for the current upload");
            Corner first = state.corners.get(id);
            if (first == null || first.dimension != player.serverLevel().dimension()) {
                state.corners.put(id, new Corner(player.serverLevel().dimension(), pos.immutable()));
                // Falls back to a text result when the client cannot receive `SelectionFeedback`
                // or the block is not a `DisplayBlock`.
                if (!feedback(player, SelectionFeedback.Stage.FIRST, pos, pos)) {
                    result(player, pos, true, "POS1: " + pos.toShortString() + " | Shift + right-click: POS2");
                }
                return;
            }

            Surface surface = Surface.rectangle(player.serverLevel(), first.pos, pos);
            // Collects every member of any existing display that overlaps the rectangle, so whole
            // old displays are released rather than only the overlapped tiles. `replaced.contains`
            // skips tiles already gathered.
            HashSet<BlockPos> replaced = new HashSet<>();
            for (BlockPos tile : surface.tiles()) {
                authorizeTile(player, tile, false);
                DisplayEntity e = (DisplayEntity) player.serverLevel().getBlockEntity(tile);
                if (!replaced.contains(tile) && (e.displayId != null || !e.image.isEmpty())) {
                    replaced.addAll(Surface.members(player.serverLevel(), e));
                }
            }
            // All affected tiles are authorized before any is released, so a refusal leaves every
            // old display untouched.
            for (BlockPos tile : replaced) authorizeTile(player, tile, false);
            for (BlockPos tile : replaced) ((DisplayEntity) player.serverLevel().getBlockEntity(tile)).releaseBoundary();
            // The new surface starts with no image and default settings on every tile.
            apply(player, surface, "", ImageSettings.DEFAULT);
            // The corner is removed only after success; if any check throws, the first corner
            // stays stored for another try.
            state.corners.remove(id);
            if (!feedback(player, SelectionFeedback.Stage.SAVED, first.pos, pos)) {
                result(player, pos, true, "Display: " + surface.width() + " x " + surface.height() + " | Right-click: import media");
            }
        } catch (IllegalArgumentException error) {
            result(player, pos, false, error.getMessage());
        }
    }

    public static void open(ServerPlayer player, BlockPos pos) {
        try {
            authorizeTile(player, pos);
            // Opening a display cancels any half-finished corner selection.
            state(player.serverLevel().getServer()).corners.remove(player.getUUID());
            feedback(player, SelectionFeedback.Stage.CLEAR, pos, pos);
            Surface surface = authorized(player, pos);
            DisplayEntity entity = (DisplayEntity) player.serverLevel().getBlockEntity(pos);
            // The audio flag travels in the index slot as 1 or 0, matching what `soundFlag` reads
            // from client packets.
            send(player, new Wire(Wire.Op.OPEN, pos, Wire.NONE, entity.image, 0, entity.audio ? 1 : 0, surface.width(), surface.height(), entity.settings, entity.audioSettings, new byte[0]));
        } catch (IllegalArgumentException e) {
            result(player, pos, false, e.getMessage());
        }
    }

    public static void receive(ServerPlayer player, Wire packet) {
        State s = state(player.serverLevel().getServer());
        UUID id = player.getUUID();
        long nowForPackets = System.currentTimeMillis();
        // The window is shared by all players and is reset on the first packet received a second
        // or more after it began. For example, if a player sends 200 packets within one window,
        // the first 160 are handled and the remaining 40 are dropped without any reply.
        if (nowForPackets - s.packetWindow >= 1_000) { s.packetCounts.clear(); s.packetWindow = nowForPackets; }
        if (s.packetCounts.merge(id, 1, Integer::sum) > 160) return; // ignore packets beyond the per-second limit
        try {
            switch (packet.op()) {
                case BEGIN -> {
                    // Rejects an audio flag other than 0 or 1 before any state is touched.
                    soundFlag(packet);
                    if (s.processing.containsKey(id)) throw new IllegalArgumentException("An image is still being saved");
                    // The 16-slot limit counts pending and processing uploads of all players,
                    // matching the executor queue size. A player who already has a pending upload
                    // is exempt because the new upload replaces it.
                    if (!s.uploads.containsKey(id) && s.uploads.size() + s.processing.size() >= 16) throw new IllegalArgumentException("Server image queue is busy; retry shortly");
                    Surface surface = authorized(player, packet.pos());
                    long now = System.currentTimeMillis();
                    if (now - s.edits.getOrDefault(id, 0L) < 2_000) throw new IllegalArgumentException("Wait two seconds between uploads");
                    s.edits.put(id, now);
                    // Any earlier pending upload from this player is replaced, and the upload
                    // expires 60 seconds after the last accepted packet.
                    s.uploads.put(id, new Upload(packet, surface, new ChunkTransfer(packet.total()), now + 60_000,
                            ((DisplayEntity) player.serverLevel().getBlockEntity(packet.pos())).displayId));
                    send(player, new Wire(Wire.Op.READY, packet.pos(), packet.transfer(), "", 0, 0, 1, 1, packet.settings(), new byte[0]));
                }
                case CHUNK -> {
                    Upload upload = s.uploads.get(id);
                    // A chunk must carry the transfer id of the current upload's `BEGIN` and
                    // arrive before it expires.
                    if (upload == null || !upload.begin.transfer().equals(packet.transfer())
                            || System.currentTimeMillis() > upload.expires) {
                        throw new IllegalArgumentException("Image upload expired");
                    }
                    // Extends the expiry by 60 seconds. The same `ChunkTransfer` object is reused,
                    // so chunks already received are kept.
                    s.uploads.put(id, new Upload(upload.begin, upload.surface, upload.data, System.currentTimeMillis() + 60_000, upload.boundary));
                    // When `append` reports the transfer complete, the upload moves from `uploads`
                    // to `processing` before work is submitted. New uploads and edits from this
                    // player are refused until the result comes back.
                    if (upload.data.append(packet.index(), packet.bytes())) {
                        s.uploads.remove(id);
                        s.processing.put(id, upload.begin.total());
                        byte[] bytes = upload.data.finish();
                        MinecraftServer server = player.serverLevel().getServer();
                        ResourceKey<Level> dimension = player.serverLevel().dimension();
                        // Validation and disk writes run on the worker thread. Every access to the
                        // world or the state maps is posted back with `server.execute`.
                        submit(s, () -> {
                            try {
                                ImageFiles.Image image = ImageFiles.validateUpload(bytes);
                                ImageFiles.persist(directory(server), image);
                                server.execute(() -> {
                                    s.processing.remove(id);
                                    try {
                                        // Re-checks after the asynchronous gap: the player must
                                        // still be connected and in the same dimension, must still
                                        // be authorized, the surface's tile set must be unchanged,
                                        // and the clicked tile's display id must match the one
                                        // seen at `BEGIN`.
                                        if (player.hasDisconnected() || player.serverLevel().dimension() != dimension) throw new IllegalArgumentException("Player changed worlds");
                                        Surface current = authorized(player, upload.begin.pos());
                                        if (!new HashSet<>(current.tiles()).equals(new HashSet<>(upload.surface.tiles()))
                                                || !Objects.equals(upload.boundary, ((DisplayEntity)
                                                player.serverLevel().getBlockEntity(upload.begin.pos())).displayId)) {
                                            throw new IllegalArgumentException("Display changed during upload");
                                        }
                                        apply(player, current, image.hash(), upload.begin.settings());
                                        // Audio on every tile comes from the original `BEGIN`
                                        // packet, since chunks carry only data.
                                        for (BlockPos tile : current.tiles()) ((DisplayEntity) player.serverLevel().getBlockEntity(tile)).sound(soundFlag(upload.begin), upload.begin.audioSettings());
                                        result(player, upload.begin.pos(), true, "Media saved to this world");
                                    } catch (IllegalArgumentException error) { result(player, upload.begin.pos(), false, error.getMessage()); }
                                });
                            } catch (Exception failure) {
                                // The failure path also clears `processing`, so the player can
                                // start a new upload.
                                server.execute(() -> { s.processing.remove(id); result(player, upload.begin.pos(), false, message(failure)); });
                            }
                        });
                    }
                }
                case APPLY, CLEAR -> {
                    soundFlag(packet);
                    if (s.processing.containsKey(id) || s.uploads.containsKey(id)) throw new IllegalArgumentException("Wait for the current upload");
                    Surface surface = authorized(player, packet.pos());
                    long now = System.currentTimeMillis();
                    if (now - s.edits.getOrDefault(id, 0L) < 500) throw new IllegalArgumentException("Wait before editing again");
                    s.edits.put(id, now);
                    // `APPLY` keeps the image already on the clicked tile and changes only
                    // settings, while `CLEAR` sets an empty hash.
                    String hash = packet.op() == Wire.Op.CLEAR ? "" : ((DisplayEntity) player.serverLevel().getBlockEntity(packet.pos())).image;
                    apply(player, surface, hash, packet.settings());
                    // `CLEAR` also forces audio off with default audio settings, regardless of the
                    // packet.
                    for (BlockPos tile : surface.tiles()) ((DisplayEntity) player.serverLevel().getBlockEntity(tile)).sound(packet.op() != Wire.Op.CLEAR && soundFlag(packet), packet.op() == Wire.Op.CLEAR ? AudioSettings.DEFAULT : packet.audioSettings());
                    result(player, packet.pos(), true, packet.op() == Wire.Op.CLEAR ? "Display cleared" : "Display settings saved");
                }
                case REQUEST -> download(player, packet, s);
                default -> throw new IllegalArgumentException("Invalid client operation");
            }
        } catch (IllegalArgumentException | RejectedExecutionException e) {
            // A failing `CHUNK` drops the pending upload. If the executor rejected the submit, the
            // `processing` mark set just before is removed too, so the player is not blocked.
            if (packet.op() == Wire.Op.CHUNK) s.uploads.remove(id);
            if (packet.op() == Wire.Op.CHUNK && e instanceof RejectedExecutionException) s.processing.remove(id);
            result(player, packet.pos(), false, message(e));
        }
    }

    private static void apply(ServerPlayer player, Surface surface, String hash, ImageSettings settings) {
        for (BlockPos p : surface.tiles()) ((DisplayEntity) player.serverLevel().getBlockEntity(p)).apply(hash, settings, surface, player.getUUID());
    }

    /**
     * The index field doubles as the audio flag; any value other than 0 or 1 is rejected.
     */
    private static boolean soundFlag(Wire packet) {
        if (packet.index() != 0 && packet.index() != 1) throw new IllegalArgumentException("Invalid audio setting");
        return packet.index() == 1;
    }

    private static void download(ServerPlayer player, Wire packet, State s) {
        UUID id = player.getUUID();
        long now = System.currentTimeMillis();
        // Requests closer than 200 ms apart, and requests that fail the checks below, are ignored
        // without a reply. The chunk-tracking test uses chunk coordinates, obtained from block
        // coordinates with `>> 4`.
        if (now - s.requests.getOrDefault(id, 0L) < 200) return;
        s.requests.put(id, now);
        if (!ImageFiles.validHash(packet.text()) || !player.getChunkTrackingView().contains(packet.pos().getX() >> 4, packet.pos().getZ() >> 4)
                || !player.serverLevel().hasChunkAt(packet.pos())
                || !(player.serverLevel().getBlockEntity(packet.pos()) instanceof DisplayEntity entity)
                || !entity.image.equals(packet.text())) return;
        ArrayDeque<Download> queue = s.downloads.computeIfAbsent(id, ignored -> new ArrayDeque<>());
        // Each player may have at most four queued downloads, and none may repeat a hash already
        // queued.
        if (queue.size() >= 4 || queue.stream().anyMatch(item -> item.hash.equals(packet.text()))) return;
        MinecraftServer server = player.serverLevel().getServer();
        ResourceKey<Level> dimension = player.serverLevel().dimension();
        submit(s, () -> {
            try {
                byte[] bytes = ImageFiles.readStored(directory(server), packet.text());
                server.execute(() -> {
                    // The player may have moved while the file was read, so tracking, loading and
                    // the displayed hash are checked again. The limit of four is checked again as
                    // well.
                    if (player.hasDisconnected() || player.serverLevel().dimension() != dimension
                            || !player.getChunkTrackingView().contains(packet.pos().getX() >> 4, packet.pos().getZ() >> 4)
                            || !player.serverLevel().hasChunkAt(packet.pos())) return;
                    BlockEntity current = player.serverLevel().getBlockEntity(packet.pos());
                    ArrayDeque<Download> q = s.downloads.computeIfAbsent(id, ignored -> new ArrayDeque<>());
                    if (current instanceof DisplayEntity display && display.image.equals(packet.text()) && q.size() < 4) {
                        q.add(new Download(packet.pos(), packet.text(), bytes));
                    }
                });
            } catch (Exception e) {
                server.execute(() -> result(player, packet.pos(), false, "Stored image is unavailable"));
            }
        });
    }

    private static void submit(State s, Runnable task) {
        s.io.execute(task);
    }

    public static void tick(MinecraftServer server) {
        State s = STATES.get(server);
        if (s == null) return;
        // Uploads whose last packet is more than 60 seconds old are discarded here even if no
        // further packet arrives.
        s.uploads.entrySet().removeIf(e -> System.currentTimeMillis() > e.getValue().expires);
        for (Map.Entry<UUID, ArrayDeque<Download>> entry : s.downloads.entrySet()) {
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            // A queue whose player is offline is emptied, but its map entry is kept.
            if (player == null) { entry.getValue().clear(); continue; }
            // Sends at most two chunks per player per tick, always from the head of the queue. For
            // example, an image of 2.5 chunks goes out as chunks 0, 1 and 2 over two ticks, and
            // the last chunk holds only the remaining half.
            for (int i = 0; i < 2 && !entry.getValue().isEmpty(); i++) {
                Download d = entry.getValue().peek();
                int offset = d.index * ChunkTransfer.CHUNK;
                // The `long` sum keeps `offset + CHUNK` from overflowing before it is capped at
                // the array length.
                int end = (int) Math.min(d.bytes.length, offset + (long) ChunkTransfer.CHUNK);
                send(player, new Wire(Wire.Op.IMAGE, d.pos, d.id, d.hash, d.bytes.length, d.index++, 1, 1, ImageSettings.DEFAULT,
                        Arrays.copyOfRange(d.bytes, offset, end)));
                // A download leaves the queue once its final chunk reaches the end of the data; an
                // empty image is sent as a single empty chunk.
                if (end == d.bytes.length) entry.getValue().remove();
            }
        }
    }

    private static String message(Exception e) {
        String m = e.getMessage();
        // A missing message becomes a generic text, and long messages are cut to 180 characters.
        return m == null ? "Image operation failed" : m.substring(0, Math.min(180, m.length()));
    }

    private static void send(ServerPlayer player, Wire packet) {
        // Packets go only to connected clients that accept the `Wire` payload type.
        if (!player.hasDisconnected() && LoaderBridge.canSend(player, Wire.TYPE)) LoaderBridge.send(player, packet);
    }

    private static void result(ServerPlayer player, BlockPos pos, boolean success, String text) {
        send(player, new Wire(Wire.Op.RESULT, pos, Wire.NONE, text, 0, success ? 1 : 0, 1, 1, ImageSettings.DEFAULT, new byte[0]));
    }

    /**
     * Direction and plane come from the block at the first corner. The method returns false,
     * sending nothing, when that block is not a `DisplayBlock` or the client cannot accept
     * `SelectionFeedback`.
     */
    private static boolean feedback(ServerPlayer player, SelectionFeedback.Stage stage, BlockPos first, BlockPos second) {
        BlockState state = player.serverLevel().getBlockState(first);
        if (!(state.getBlock() instanceof DisplayBlock block) || !LoaderBridge.canSend(player, SelectionFeedback.TYPE)) return false;
        LoaderBridge.send(player, new SelectionFeedback(stage, first, second, (Direction) state.getValue(DisplayBlock.FACING), block.plane()));
        return true;
    }
}
