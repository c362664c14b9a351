/*
 * Runs the server side of image displays: players pick two corners to form a display surface,
 * upload media in chunks, change settings or clear a display, and ask for stored images, which are
 * streamed back to them. Each server gets a State holding pending uploads, download queues,
 * cooldown times, corner picks and in-flight saves. A single-thread daemon executor does file
 * validation, saving and reading, and hands results back to the server thread through
 * server.execute. An upload must be a BEGIN followed by CHUNK packets carrying the same transfer
 * id. tick prunes expired uploads and drains download queues.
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

import net.minecraft.class_12099;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

public final class DisplayServer {
    /**
     * Keyed by server object identity; background tasks reach State maps only through
     * server.execute callbacks.
     */
    private static final Map<MinecraftServer, State> STATES = new IdentityHashMap<>();
    private static final class State {
        /**
         * One worker with room for 16 queued tasks; a 17th waiting task makes execute throw
         * RejectedExecutionException. With core and max both 1 and core timeout never enabled, the
         * keep-alive has no effect.
         */
        final ThreadPoolExecutor io = new ThreadPoolExecutor(
                1, 1, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(16),
                r -> { Thread t = new Thread(r, "imageblock-storage"); t.setDaemon(true); return t; });
        /**
         * At most one open upload per player; a new BEGIN replaces the old one and drops its
         * chunks.
         */
        final Map<UUID, Upload> uploads = new HashMap<>();
        /**
         * Up to four pending downloads per player, streamed in order by tick.
         */
        final Map<UUID, ArrayDeque<Download>> downloads = new HashMap<>();
        /**
         * edits holds the last BEGIN or APPLY/CLEAR time, so both share one cooldown clock;
         * requests holds the last download request time.
         */
        final Map<UUID, Long> edits = new HashMap<>(), requests = new HashMap<>();

        /**
         * A player's first picked corner, kept until the second pick or until open clears it.
         */
        final Map<UUID, Corner> corners = new HashMap<>();
        /**
         * Players whose finished upload is being validated and saved, with the chunk total as
         * value; counted together with uploads against the 16-slot cap.
         */
        final Map<UUID, Integer> processing = new HashMap<>();
        /**
         * Packet counts for the current one-second window, which is shared by all players.
         */
        final Map<UUID, Integer> packetCounts = new HashMap<>();
        long packetWindow;
    }
    private record Corner(class_5321<class_1937> dimension, class_2338 pos) {}
    /**
     * boundary is the clicked tile's displayId at BEGIN, compared again when the save finishes to
     * detect a rebuilt display.
     */
    private record Upload(Wire begin, Surface surface, ChunkTransfer data, long expires, UUID boundary) {}
    private static final class Download {
        /**
         * id is a fresh random transfer id for the IMAGE packets; index is the next chunk to send.
         */
        final class_2338 pos; final UUID id = UUID.randomUUID(); final String hash; final byte[] bytes; int index;
        Download(class_2338 pos, String hash, byte[] bytes) { this.pos = pos; this.hash = hash; this.bytes = bytes; }
    }

    private static State state(MinecraftServer server) { return STATES.computeIfAbsent(server, k -> new State()); }
    private static Path directory(MinecraftServer server) { return server.method_27050(class_5218.field_24188).resolve("imageblock/images"); }

    public static void register() { LoaderBridge.registerServerEvents(); }

    /**
     * processing is left alone so a running save can still clear its own entry from its callback.
     */
    public static void disconnect(class_3222 player) {
        State s = STATES.get(player.method_51469().method_8503());
        if (s != null) { UUID id = player.method_5667(); s.uploads.remove(id); s.downloads.remove(id); s.edits.remove(id); s.requests.remove(id); s.packetCounts.remove(id); s.corners.remove(id); }
    }

    /**
     * shutdownNow drops queued tasks and interrupts the running one; the State is gone from STATES
     * afterwards.
     */
    public static void stopped(MinecraftServer server) {
        State s = STATES.remove(server);
        if (s != null) s.io.shutdownNow();
    }

    /**
     * Full check for the tile the player is acting on: Image Wand in either hand, the distance
     * limit, loaded, the two protection checks, still a DisplayEntity, and owned by the player
     * unless the owner is null or the player has the admin permission.
     */
    private static void authorizeTile(class_3222 player, class_2338 pos) {
        var level = player.method_51469();
        if (player.method_7325() || !player.method_7294() || player.method_5707(class_243.method_24953(pos)) > 64.0
                || (!player.method_6047().method_31574(ImageBlockMod.WAND) && !player.method_6079().method_31574(ImageBlockMod.WAND))) {
            throw new IllegalArgumentException("Hold the Image Wand and stand within 8 blocks");
        }
        if (!level.method_22340(pos)) throw new IllegalArgumentException("Display is not loaded");
        boolean admin = player.method_75004().hasPermission(class_12099.field_63210);
        if (!player.method_36971(level, pos) || !level.method_8621().method_11952(pos)) throw new IllegalArgumentException("Display is protected");
        if (!(level.method_8321(pos) instanceof DisplayEntity entity)) throw new IllegalArgumentException("Display changed");
        if (entity.owner != null && !entity.owner.equals(player.method_5667()) && !admin) throw new IllegalArgumentException("Only the display owner or an operator can edit it");
    }

    /**
     * The clicked tile gets the full check and every tile of the found surface gets the lighter
     * one, so a single failing tile rejects the whole action.
     */
    private static Surface authorized(class_3222 player, class_2338 pos) {
        authorizeTile(player, pos);
        Surface surface = Surface.find(player.method_51469(), pos);
        for (class_2338 tile : surface.tiles()) authorizeTile(player, tile, false);
        return surface;
    }

    /**
     * With requireReach false the wand and distance checks are skipped, because far tiles of a
     * large surface would fail them; ownership and protection still apply.
     */
    private static void authorizeTile(class_3222 player, class_2338 pos, boolean requireReach) {
        if (requireReach) { authorizeTile(player, pos); return; }
        var level = player.method_51469();
        if (!level.method_22340(pos) || !player.method_36971(level, pos) || !level.method_8621().method_11952(pos)
                || !(level.method_8321(pos) instanceof DisplayEntity e))
            throw new IllegalArgumentException("Display is protected or unloaded");
        if (e.owner != null && !e.owner.equals(player.method_5667()) && !player.method_75004().hasPermission(class_12099.field_63210))
            throw new IllegalArgumentException("Only the display owner or an operator can edit it");
    }

    /**
     * The first pick stores a corner; the second builds the rectangle, releases any older displays
     * it overlaps and writes an empty image with default settings. A second pick made in another
     * dimension becomes a new first corner instead.
     */
    public static void selectCorner(class_3222 player, class_2338 pos) {
        try {
            authorizeTile(player, pos);
        State state = state(player.method_51469().method_8503());
        UUID id = player.method_5667();
        if (state.processing.containsKey(id) || state.uploads.containsKey(id))
            throw new IllegalArgumentException("Wait for the current upload");
        Corner first = state.corners.get(id);
        if (first == null || first.dimension != player.method_51469().method_27983()) {
            state.corners.put(id, new Corner(player.method_51469().method_27983(), pos.method_10062()));
            // feedback returns false when the client cannot show selection outlines, so a text
            // result is sent instead.
            if (!feedback(player, SelectionFeedback.Stage.FIRST, pos, pos)) result(player, pos, true, "POS1: " + pos.method_23854() + " | Shift + right-click: POS2");
            return;
        }
        Surface surface = Surface.rectangle(player.method_51469(), first.pos, pos);
        HashSet<class_2338> replaced = new HashSet<>();
        for (class_2338 tile : surface.tiles()) {
            authorizeTile(player, tile, false);
            DisplayEntity e = (DisplayEntity) player.method_51469().method_8321(tile);
            // Tiles already collected are skipped so members of the same old display are not
            // gathered twice; members may lie outside the new rectangle.
            if (!replaced.contains(tile) && (e.displayId != null || !e.image.isEmpty())) replaced.addAll(Surface.members(player.method_51469(), e));
        }
        // Every affected tile is checked before any is released, so a protected tile aborts before
        // anything changes.
        for (class_2338 tile : replaced) authorizeTile(player, tile, false);
        for (class_2338 tile : replaced) ((DisplayEntity) player.method_51469().method_8321(tile)).releaseBoundary();
        apply(player, surface, "", ImageSettings.DEFAULT);
        state.corners.remove(id);
        if (!feedback(player, SelectionFeedback.Stage.SAVED, first.pos, pos)) result(player, pos, true, "Display: " + surface.width() + " x " + surface.height() + " | Right-click: import media");
        } catch (IllegalArgumentException error) { result(player, pos, false, error.getMessage()); }
    }

    /**
     * Opening cancels any half-made corner selection, then sends the clicked tile's image hash,
     * audio flag and surface size.
     */
    public static void open(class_3222 player, class_2338 pos) {
        try {
            authorizeTile(player, pos);
            state(player.method_51469().method_8503()).corners.remove(player.method_5667());
            feedback(player, SelectionFeedback.Stage.CLEAR, pos, pos);
            Surface surface = authorized(player, pos);
            DisplayEntity entity = (DisplayEntity) player.method_51469().method_8321(pos);
            send(player, new Wire(Wire.Op.OPEN, pos, Wire.NONE, entity.image, 0, entity.audio ? 1 : 0, surface.width(), surface.height(), entity.settings, entity.audioSettings, new byte[0]));
        } catch (IllegalArgumentException e) { result(player, pos, false, e.getMessage()); }
    }

    public static void receive(class_3222 player, Wire packet) {
        State s = state(player.method_51469().method_8503());
        UUID id = player.method_5667();
        long nowForPackets = System.currentTimeMillis();
        // Per-player packet budget, reset once a second
        if (nowForPackets - s.packetWindow >= 1000) { s.packetCounts.clear(); s.packetWindow = nowForPackets; }
        // Packet 161 and later within a window are dropped with no reply; the whole map is cleared
        // when a window ends.
        if (s.packetCounts.merge(id, 1, Integer::sum) > 160) return;
        try {
        switch (packet.op()) {
            case BEGIN -> {
                // Called only to reject a bad audio index before any state changes.
                soundFlag(packet);
                if (s.processing.containsKey(id)) throw new IllegalArgumentException("An image is still being saved");
                // A player replacing their own open upload does not count as a new slot; for
                // example 10 uploads plus 6 processing blocks a newcomer.
                if (!s.uploads.containsKey(id) && s.uploads.size() + s.processing.size() >= 16)
                    throw new IllegalArgumentException("Server image queue is busy; retry shortly");
                Surface surface = authorized(player, packet.pos());
                long now = System.currentTimeMillis();
                // The cooldown is stamped only after authorization passes, so a rejected BEGIN
                // does not restart it.
                if (now - s.edits.getOrDefault(id, 0L) < 2000) throw new IllegalArgumentException("Wait two seconds between uploads");
                s.edits.put(id, now);
                s.uploads.put(id, new Upload(packet, surface, new ChunkTransfer(packet.total()), now + 60000,
                        ((DisplayEntity) player.method_51469().method_8321(packet.pos())).displayId));
                send(player, new Wire(Wire.Op.READY, packet.pos(), packet.transfer(), "", 0, 0, 1, 1, packet.settings(), new byte[0]));
            }
            case CHUNK -> {
                Upload upload = s.uploads.get(id);
                // Expiry is checked before being extended, so a gap longer than 60 seconds between
                // chunks ends the upload.
                if (upload == null || !upload.begin.transfer().equals(packet.transfer()) || System.currentTimeMillis() > upload.expires)
                    throw new IllegalArgumentException("Image upload expired");
                s.uploads.put(id, new Upload(upload.begin, upload.surface, upload.data, System.currentTimeMillis() + 60000, upload.boundary));
                // A false return keeps waiting for more chunks; true means the buffer is complete
                // and moves on.
                if (!upload.data.append(packet.index(), packet.bytes())) break;
                // Moving the player into processing before the save blocks new uploads and edits
                // until the callback removes the entry.
                s.uploads.remove(id); s.processing.put(id, upload.begin.total());
                byte[] bytes = upload.data.finish();
                MinecraftServer server = player.method_51469().method_8503();
                class_5321<class_1937> dimension = player.method_51469().method_27983();
                // Validation and saving run off the server thread; the callback first clears
                // processing, then re-checks everything on the server thread.
                submit(s, () -> {
                    try { ImageFiles.Image image = ImageFiles.validateUpload(bytes); ImageFiles.persist(directory(server), image);
                        server.execute(() -> { s.processing.remove(id); try {
                                // The file is already saved, but the display is updated only if
                                // the player, the tile set and the boundary id all still match
                                // BEGIN.
                                if (player.method_14239() || player.method_51469().method_27983() != dimension) throw new IllegalArgumentException("Player changed worlds");
                                Surface current = authorized(player, upload.begin.pos());
                                if (!new HashSet<>(current.tiles()).equals(new HashSet<>(upload.surface.tiles())) ||
                                        !Objects.equals(upload.boundary, ((DisplayEntity) player.method_51469().method_8321(upload.begin.pos())).displayId))
                                    throw new IllegalArgumentException("Display changed during upload");
                                apply(player, current, image.hash(), upload.begin.settings());
                                for (class_2338 tile : current.tiles()) ((DisplayEntity) player.method_51469().method_8321(tile)).sound(soundFlag(upload.begin), upload.begin.audioSettings());
                                result(player, upload.begin.pos(), true, "Media saved to this world"); }
                                catch (IllegalArgumentException e) { result(player, upload.begin.pos(), false, e.getMessage()); } }); }
                    catch (Exception e) { server.execute(() -> { s.processing.remove(id); result(player, upload.begin.pos(), false, message(e)); }); } });
            }
            // APPLY keeps the clicked tile's current image and changes settings only; CLEAR writes
            // an empty hash with sound off and default audio.
            case APPLY, CLEAR -> {
                soundFlag(packet);
                if (s.processing.containsKey(id) || s.uploads.containsKey(id)) throw new IllegalArgumentException("Wait for the current upload");
                Surface surface = authorized(player, packet.pos());
                long now = System.currentTimeMillis();
                if (now - s.edits.getOrDefault(id, 0L) < 500) throw new IllegalArgumentException("Wait before editing again");
                s.edits.put(id, now);
                String hash = packet.op() == Wire.Op.CLEAR ? "" : ((DisplayEntity) player.method_51469().method_8321(packet.pos())).image;
                apply(player, surface, hash, packet.settings());
                for (class_2338 tile : surface.tiles()) ((DisplayEntity) player.method_51469().method_8321(tile)).sound(packet.op() != Wire.Op.CLEAR && soundFlag(packet), packet.op() == Wire.Op.CLEAR ? AudioSettings.DEFAULT : packet.audioSettings());
                result(player, packet.pos(), true, packet.op() == Wire.Op.CLEAR ? "Display cleared" : "Display settings saved");
            }
            case REQUEST -> download(player, packet, s);
            default -> throw new IllegalArgumentException("Invalid client operation");
        } } catch (IllegalArgumentException | RejectedExecutionException e) { if (packet.op() == Wire.Op.CHUNK) s.uploads.remove(id); if (packet.op() == Wire.Op.CHUNK && e instanceof RejectedExecutionException) s.processing.remove(id); result(player, packet.pos(), false, message(e)); }
    }

    /**
     * Every tile receives the same hash, settings, whole surface and player id.
     */
    private static void apply(class_3222 player, Surface surface, String hash, ImageSettings settings) {
        for (class_2338 p : surface.tiles()) ((DisplayEntity) player.method_51469().method_8321(p)).apply(hash, settings, surface, player.method_5667());
    }
    /**
     * The index field doubles as the audio flag; only 0 or 1 is accepted.
     */
    private static boolean soundFlag(Wire packet) { if (packet.index() != 0 && packet.index() != 1) throw new IllegalArgumentException("Invalid audio setting"); return packet.index() == 1; }

    /**
     * Requests fail silently when they come within 200 ms, carry a bad hash, point at an unloaded
     * or unwatched position, or name an image the tile no longer shows.
     */
    private static void download(class_3222 player, Wire packet, State s) {
        UUID id = player.method_5667();
        long now = System.currentTimeMillis();
        if (now - s.requests.getOrDefault(id, 0L) < 200) return;
        s.requests.put(id, now);
        if (!ImageFiles.validHash(packet.text()) || !player.method_52372().method_52356(packet.pos().method_10263() >> 4, packet.pos().method_10260() >> 4)
                || !player.method_51469().method_22340(packet.pos())
                || !(player.method_51469().method_8321(packet.pos()) instanceof DisplayEntity entity)
                || !entity.image.equals(packet.text())) return;
        ArrayDeque<Download> queue = s.downloads.computeIfAbsent(id, k -> new ArrayDeque<>());
        // At most four queued downloads per player and no second copy of the same hash.
        if (queue.size() >= 4 || queue.stream().anyMatch(d -> d.hash.equals(packet.text()))) return;
        MinecraftServer server = player.method_51469().method_8503();
        class_5321<class_1937> dimension = player.method_51469().method_27983();
        submit(s, () -> { try { byte[] bytes = ImageFiles.readStored(directory(server), packet.text());
            // The tile may change while the file is read, so position, dimension and image are
            // checked again before queuing.
            server.execute(() -> { if (player.method_14239() || player.method_51469().method_27983() != dimension || !player.method_52372().method_52356(packet.pos().method_10263() >> 4, packet.pos().method_10260() >> 4)
                    || !player.method_51469().method_22340(packet.pos())) return;
                    var current = player.method_51469().method_8321(packet.pos()); ArrayDeque<Download> q = s.downloads.computeIfAbsent(id, k -> new ArrayDeque<>());
                    if (current instanceof DisplayEntity display && display.image.equals(packet.text()) && q.size() < 4) q.add(new Download(packet.pos(), packet.text(), bytes)); }); }
            catch (Exception e) { server.execute(() -> result(player, packet.pos(), false, "Stored image is unavailable")); } });
    }

    /**
     * Throws RejectedExecutionException when the queue is full; receive reports it as a failure.
     */
    private static void submit(State s, Runnable task) { s.io.execute(task); }

    public static void tick(MinecraftServer server) {
        State s = STATES.get(server); if (s == null) return;
        // Uploads older than 60 seconds since their last chunk are dropped here as well as on the
        // next CHUNK.
        s.uploads.entrySet().removeIf(e -> System.currentTimeMillis() > e.getValue().expires);
        for (var entry : s.downloads.entrySet()) {
            class_3222 player = server.method_3760().method_14602(entry.getKey());
            // An offline player's queue is emptied, but the map entry stays until disconnect
            // removes it.
            if (player == null) { entry.getValue().clear(); continue; }
            for (int i = 0; i < 2 && !entry.getValue().isEmpty(); i++) {
                // At most two chunks per player per tick. end is computed in long so offset +
                // CHUNK cannot overflow; for a file 2.5 chunks long, index 2 sends the last half
                // chunk, end equals the length and the download is removed.
                Download d = entry.getValue().peek(); int offset = d.index * ChunkTransfer.CHUNK; int end = (int) Math.min(d.bytes.length, offset + (long) ChunkTransfer.CHUNK);
                send(player, new Wire(Wire.Op.IMAGE, d.pos, d.id, d.hash, d.bytes.length, d.index++, 1, 1, ImageSettings.DEFAULT, Arrays.copyOfRange(d.bytes, offset, end)));
                if (end == d.bytes.length) entry.getValue().remove();
            }
        }
    }
    /**
     * Null messages get a generic text; others are cut to 180 characters.
     */
    private static String message(Exception e) { String m = e.getMessage(); return m == null ? "Image operation failed" : m.substring(0, Math.min(180, m.length())); }
    /**
     * Nothing is sent when method_14239 reports true or the client cannot receive Wire packets.
     */
    private static void send(class_3222 player, Wire packet) { if (!player.method_14239() && LoaderBridge.canSend(player, Wire.TYPE)) LoaderBridge.send(player, packet); }
    private static void result(class_3222 player, class_2338 pos, boolean success, String text) { send(player, new Wire(Wire.Op.RESULT, pos, Wire.NONE, text, 0, success ? 1 : 0, 1, 1, ImageSettings.DEFAULT, new byte[0])); }
    /**
     * Returns false when the block at the first corner is not a DisplayBlock or the client cannot
     * receive selection feedback, so callers fall back to a text result.
     */
    private static boolean feedback(class_3222 player, SelectionFeedback.Stage stage, class_2338 first, class_2338 second) { var state = player.method_51469().method_8320(first); if (!(state.method_26204() instanceof DisplayBlock block) || !LoaderBridge.canSend(player, SelectionFeedback.TYPE)) return false; LoaderBridge.send(player, new SelectionFeedback(stage, first, second, state.method_11654(DisplayBlock.FACING), block.plane())); return true; }
}
