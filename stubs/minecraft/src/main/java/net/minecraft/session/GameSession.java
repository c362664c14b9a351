// Stand-in for the game itself: one process holding an integrated server with one overworld and the client
// connected to it, driven by commands read one per line. The loader's launcher creates it, starts its mods
// and hands over; the loader's hooks fire where the game does those things.
package net.minecraft.session;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class GameSession {
    /** What a mod loader adds to the game: its events, and commands of its own. */
    public interface Loader {
        default void serverTickEnd(MinecraftServer server) {}
        default void serverStopped(MinecraftServer server) {}
        default void playerLeft(ServerPlayer player) {}
        default void clientTickEnd(Minecraft client) {}
        default void clientDisconnect(Minecraft client) {}
        default void levelExtracted(Minecraft client) {}
        default void beforeGizmos(LevelRenderer renderer) {}
        default void hud(GuiGraphicsExtractor graphics) {}
        /** Runs a command of the loader's own; false when it has none of that name. */
        default boolean command(GameSession session, String name, List<String> args) { return false; }
    }

    private static GameSession current;
    private static PrintStream out = System.out;
    private static final HolderLookup.Provider REGISTRIES = HolderLookup.Provider.BUILT_IN;
    private final Path gameDir;
    private final boolean remote;
    private final Loader loader;
    private final Thread thread = Thread.currentThread();
    private final Minecraft client;
    private IntegratedServer server;
    private ServerPlayer player;
    private boolean running = true;

    public GameSession(Path gameDir, boolean remote, Loader loader, PrintStream output) {
        this.gameDir = gameDir.toAbsolutePath();
        this.remote = remote;
        this.loader = loader;
        out = output;
        current = this;
        client = new Minecraft(thread);
    }

    /** How a loader's launcher starts the game with its mods. */
    @FunctionalInterface
    public interface Launch {
        GameSession start(Path gameDir, boolean remote, PrintStream out) throws Exception;
    }

    /** A launcher's main: arguments [--gameDir DIR] [--remote]; then runs the commands read from standard input. */
    public static void main(String[] args, Launch launch) throws Exception {
        Path gameDir = Path.of("run");
        boolean remote = false;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--remote")) remote = true;
            else if (args[i].equals("--gameDir") && i + 1 < args.length) gameDir = Path.of(args[++i]);
            else throw new IllegalArgumentException("Arguments: [--gameDir DIR] [--remote]");
        }
        launch.start(gameDir, remote, System.out).run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }

    public static GameSession current() { return current; }
    public static void print(String line) { out.println(line); }

    public Path gameDir() { return gameDir; }
    public Path configDir() { return gameDir.resolve("config"); }
    public Minecraft client() { return client; }
    public MinecraftServer server() { return server; }
    private Path worldDir() { return gameDir.resolve("saves/world"); }

    /** Loads the world and joins it as Player. */
    public void start() throws IOException {
        loadServer();
        join("Player", false);
        print("joined world " + worldDir() + (remote ? " (remote client)" : ""));
    }

    /** Runs commands until the input ends or a stop command. */
    public void run(BufferedReader input) throws IOException {
        for (String line; running && (line = input.readLine()) != null; ) execute(line);
        if (running) execute("stop");
    }

    public void execute(String line) {
        line = line.strip();
        if (line.isEmpty() || line.startsWith("#")) return;
        print("> " + line);
        var words = new ArrayList<>(List.of(line.split("\\s+")));
        String name = words.removeFirst();
        try {
            if (!command(name, words) && !loader.command(this, name, words)) throw new IllegalArgumentException("unknown command " + name);
        } catch (RuntimeException | IOException failure) {
            print("error: " + (failure.getMessage() == null ? failure.toString() : failure.getMessage()));
        }
        syncPlayer();
    }

    private boolean command(String name, List<String> args) throws IOException {
        switch (name) {
            case "player" -> join(arg(args, 0), args.size() > 1 && args.get(1).equals("op"));
            case "at" -> {
                var player = player();
                player.setPos(new Vec3(number(args, 0), number(args, 1), number(args, 2)));
                if (args.size() > 3) player.setDirection(Direction.byName(args.get(3)));
                print("at " + player.position() + " facing " + player.getDirection().getName());
            }
            case "hold" -> {
                var stack = arg(args, 0).equals("empty") ? ItemStack.EMPTY : new ItemStack(item(args.get(0)));
                player().setItemInHand(args.size() > 1 && args.get(1).equals("off"), stack);
                print("holding " + player().getMainHandItem() + " | offhand " + player().getOffhandItem());
            }
            case "sneak" -> {
                player().setShiftKeyDown(arg(args, 0).equals("on"));
                print("sneaking " + (player().isShiftKeyDown() ? "on" : "off"));
            }
            case "place" -> {
                if (!(item(arg(args, 0)) instanceof BlockItem item)) throw new IllegalArgumentException(args.get(0) + " is not a block item");
                var pos = pos(args, 1);
                var face = Direction.byName(arg(args, 4));
                var behind = pos.relative(face.getOpposite());
                var result = item.useOn(new UseOnContext(player(), new ItemStack(item), new BlockHitResult(Vec3.atCenterOf(behind), face, behind)));
                print("place " + args.get(0) + " at " + pos.toShortString() + ": " + result + " -> " + server.overworld().getBlockState(pos));
            }
            case "use" -> {
                var pos = pos(args, 0);
                var face = args.size() > 3 ? Direction.byName(args.get(3)) : Direction.UP;
                var hit = new BlockHitResult(Vec3.atCenterOf(pos), face, pos);
                var stack = player().getMainHandItem().isEmpty() ? player().getOffhandItem() : player().getMainHandItem();
                var result = stack.isEmpty() ? "PASS" : stack.getItem().useOn(new UseOnContext(player(), stack, hit)).toString();
                print("use " + stack + " on " + pos.toShortString() + ": " + result);
            }
            case "inspect" -> {
                var pos = pos(args, 0);
                BlockState state = server.overworld().getBlockState(pos);
                print("server " + state + " light " + state.getLightEmission() + describe(server.overworld().getBlockEntity(pos)));
                if (client.level != null)
                    print("client " + client.level.getBlockState(pos) + describe(client.level.getBlockEntity(pos)));
            }
            case "tick" -> tick(args.isEmpty() ? 1 : Integer.parseInt(args.get(0)));
            case "save" -> save();
            case "reload" -> reload();
            case "leave" -> {
                leave(player());
                print("left the world");
            }
            case "stop" -> stop();
            case "look" -> {
                if (arg(args, 0).equals("none")) client.hitResult = null;
                else {
                    var pos = pos(args, 0);
                    client.hitResult = new BlockHitResult(Vec3.atCenterOf(pos), args.size() > 3 ? Direction.byName(args.get(3)) : Direction.UP, pos);
                }
                print("looking at " + (client.hitResult instanceof BlockHitResult hit ? hit.getBlockPos().toShortString() : "nothing"));
            }
            case "window" -> {
                client.gui.resize(Integer.parseInt(arg(args, 0)), Integer.parseInt(arg(args, 1)));
                print("window " + client.gui.width() + " x " + client.gui.height());
            }
            case "screen" -> printScreen();
            case "click" -> {
                var widget = widget(String.join(" ", args), AbstractWidget.class);
                widget.onClick(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0);
                print("clicked " + widget.getMessage().getString());
            }
            case "type" -> {
                var screen = screen();
                var box = screen.children().stream().filter(w -> w instanceof EditBox && w.isFocused()).findFirst()
                        .or(() -> screen.children().stream().filter(w -> w instanceof EditBox).findFirst())
                        .map(EditBox.class::cast).orElseThrow(() -> new IllegalArgumentException("no text field on the screen"));
                if (!box.isEditable()) throw new IllegalArgumentException("the text field is read-only");
                box.insertText(String.join(" ", args));
                print("text " + box.getValue());
            }
            case "slide" -> {
                double value = Double.parseDouble(args.getLast());
                var slider = widget(String.join(" ", args.subList(0, args.size() - 1)), AbstractSliderButton.class);
                slider.setValue(value);
                print("slider " + slider.getMessage().getString());
            }
            case "drag" -> {
                var screen = screen();
                double x = number(args, 0), y = number(args, 1), dx = number(args, 2), dy = number(args, 3);
                var button = new MouseButtonInfo(1, 0);
                screen.mouseClicked(new MouseButtonEvent(x, y, button), false);
                screen.mouseDragged(new MouseButtonEvent(x + dx, y + dy, button), dx, dy);
                screen.mouseReleased(new MouseButtonEvent(x + dx, y + dy, button));
                print("dragged from " + x + ", " + y + " by " + dx + ", " + dy);
            }
            case "key" -> {
                var key = switch (arg(args, 0)) {
                    case "escape" -> new KeyEvent(KeyEvent.ESCAPE, 0, 0);
                    case "paste" -> new KeyEvent(KeyEvent.V, 0, KeyEvent.CONTROL);
                    default -> throw new IllegalArgumentException("unknown key " + args.get(0));
                };
                screen().keyPressed(key);
                print("pressed " + args.get(0) + "; screen " + (client.gui.screen() == null ? "closed" : client.gui.screen().getClass().getSimpleName()));
            }
            case "drop" -> {
                var path = Path.of(String.join(" ", args)).toAbsolutePath();
                screen().onFilesDrop(List.of(path));
                print("dropped " + path);
            }
            case "render" -> {
                if (client.level == null || client.player == null) throw new IllegalStateException("the client is not in a world");
                new Frame(GameSession::print).draw(client, loader);
            }
            case "hud" -> {
                var graphics = new GuiGraphicsExtractor(client.gui.width());
                if (client.player != null && !client.gui.hud.isHidden()) loader.hud(graphics);
                graphics.texts().forEach(GameSession::print);
                graphics.shapes().forEach(GameSession::print);
            }
            case "texture" -> {
                var id = Identifier.parse(arg(args, 0));
                var texture = client.getTextureManager().getTexture(id);
                if (texture == null || texture.getTexture() == null) throw new IllegalArgumentException("no texture " + id);
                var gpu = texture.getTexture();
                int width = gpu.getWidth(0), height = gpu.getHeight(0);
                var image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                var pixels = ByteBuffer.wrap(gpu.level(0));
                for (int y = 0; y < height; y++)
                    for (int x = 0; x < width; x++) {
                        int rgba = pixels.getInt();
                        image.setRGB(x, y, rgba << 24 | rgba >>> 8);
                    }
                var path = Path.of(arg(args, 1)).toAbsolutePath();
                ImageIO.write(image, "png", path.toFile());
                print("wrote level 0 of " + id + " (" + width + " x " + height + ", " + gpu.getMipLevels() + " mip levels) to " + path);
            }
            case "sounds" -> {
                int bytes = args.isEmpty() ? 0 : Integer.parseInt(args.getFirst());
                var playing = client.getSoundManager().playing();
                if (playing.isEmpty()) print("no sounds playing");
                for (var sound : playing.entrySet()) {
                    var instance = sound.getKey();
                    var line = String.format(Locale.ROOT, "sound %s at (%.2f, %.2f, %.2f) volume %.3f range %d", instance.getIdentifier(),
                            instance.getX(), instance.getY(), instance.getZ(), instance.getVolume(), instance.getSound().getAttenuationDistance());
                    if (bytes > 0) {
                        var data = sound.getValue().join().read(bytes);
                        int peak = 0, count = data.remaining();
                        data.order(ByteOrder.LITTLE_ENDIAN);
                        while (data.remaining() >= 2) peak = Math.max(peak, Math.abs((int) data.getShort()));
                        line += " read " + count + " bytes peak " + peak;
                    }
                    print(line);
                }
            }
            case "creative" -> BuiltInRegistries.CREATIVE_MODE_TAB.entries().forEach((id, tab) -> {
                print("tab " + id + " \"" + tab.getDisplayName().getString() + "\" icon " + tab.getIconItem());
                for (ItemStack stack : tab.getDisplayItems()) print("  " + stack + " \"" + stack.getItem().getName().getString() + "\"");
            });
            default -> { return false; }
        }
        return true;
    }

    // ---- helpers for commands

    private static String arg(List<String> args, int index) {
        if (index >= args.size()) throw new IllegalArgumentException("missing argument " + (index + 1));
        return args.get(index);
    }

    private static double number(List<String> args, int index) { return Double.parseDouble(arg(args, index)); }

    private static BlockPos pos(List<String> args, int index) {
        return new BlockPos(Integer.parseInt(arg(args, index)), Integer.parseInt(arg(args, index + 1)), Integer.parseInt(arg(args, index + 2)));
    }

    private static net.minecraft.world.item.Item item(String id) {
        return BuiltInRegistries.ITEM.getOptional(Identifier.parse(id)).orElseThrow(() -> new IllegalArgumentException("unknown item " + id));
    }

    private ServerPlayer player() {
        if (player == null) throw new IllegalStateException("no player in the world; use player NAME");
        return player;
    }

    private net.minecraft.client.gui.screens.Screen screen() {
        var screen = client.gui.screen();
        if (screen == null) throw new IllegalStateException("no screen is open");
        return screen;
    }

    private <T extends AbstractWidget> T widget(String label, Class<T> kind) {
        var widgets = screen().children().stream().filter(kind::isInstance).map(kind::cast).toList();
        var widget = widgets.stream().filter(w -> w.getMessage().getString().equals(label)).findFirst()
                .or(() -> widgets.stream().filter(w -> w.getMessage().getString().startsWith(label)).findFirst())
                .orElseThrow(() -> new IllegalArgumentException("no " + kind.getSimpleName() + " labelled " + label));
        if (!widget.active) throw new IllegalArgumentException(widget.getMessage().getString() + " is inactive");
        return widget;
    }

    private static String describe(BlockEntity entity) {
        return entity == null ? "" : " data " + entity.saveWithoutMetadata(REGISTRIES);
    }

    private void printScreen() {
        var screen = client.gui.screen();
        if (screen == null) {
            print("screen none");
            return;
        }
        print("screen " + screen.getClass().getSimpleName() + " \"" + screen.getTitle().getString() + "\"");
        var graphics = new GuiGraphicsExtractor(client.gui.width());
        screen.extractBackground(graphics, -1, -1, 0);
        screen.extractRenderState(graphics, -1, -1, 0);
        graphics.texts().forEach(text -> print("  " + text));
        graphics.shapes().stream().filter(shape -> shape.startsWith("blit")).forEach(shape -> print("  " + shape));
        screen.children().forEach(widget -> print("  " + widget.describe()));
    }

    // ---- the game loop

    /** Runs game ticks at 20 a second: the server's tick, then the client's. */
    public void tick(int count) {
        // Server and client tick in turn on this one thread, where the game's integrated server
        // has its own thread and the two run side by side.
        for (int i = 0; i < count && running; i++) {
            long start = System.nanoTime();
            if (server != null) {
                server.runAllTasks();
                // Only queued tasks and the game time advance here; the game's server tick also
                // ticks chunks, entities and block entities.
                server.overworld().tickTime();
                loader.serverTickEnd(server);
            }
            client.runAllTasks();
            if (client.level != null) client.level.setGameTime(client.level.getGameTime() + 1);
            syncPlayer();
            client.getSoundManager().tick();
            loader.clientTickEnd(client);
            long rest = 50_000_000L - (System.nanoTime() - start);
            if (rest > 0) {
                try {
                    Thread.sleep(rest / 1_000_000, (int) (rest % 1_000_000));
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    void deliverToClient(ServerPlayer target, Runnable payload) {
        if (target == player && client.level != null) client.schedule(payload);
    }

    void deliverToServer(Consumer<ServerPlayer> payload) {
        var sender = player;
        if (sender != null && server != null) server.schedule(() -> { if (!sender.hasDisconnected()) payload.accept(sender); });
    }

    /** The client's player follows its server player: position, facing, sneaking and hands. */
    private void syncPlayer() {
        // The server player leads and the client copies it, where in the game the client moves its
        // own player and reports the position to the server.
        if (player == null || client.player == null) return;
        client.player.setPos(player.position());
        client.player.setDirection(player.getDirection());
        client.player.setShiftKeyDown(player.isShiftKeyDown());
        client.player.setItemInHand(false, player.getMainHandItem());
        client.player.setItemInHand(true, player.getOffhandItem());
    }

    // ---- joining, leaving and the world on disk

    private void join(String name, boolean op) {
        if (server == null) throw new IllegalStateException("the server is stopped");
        var joined = server.getPlayerList().getPlayers().stream().filter(p -> p.getScoreboardName().equals(name)).findFirst().orElse(null);
        if (joined == null) {
            joined = newPlayer(name, op ? 4 : 0);
            server.getPlayerList().add(joined);
        } else if (op) joined.setPermissionLevel(4);
        connect(joined);
        print("playing as " + name + (joined.permissions().level() > 0 ? " (operator)" : ""));
    }

    /** A player as an offline-mode server names them, with the client's channels. */
    private ServerPlayer newPlayer(String name, int permissionLevel) {
        return new ServerPlayer(server.overworld(), UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name,
                permissionLevel, Network::clientHandles);
    }

    private void connect(ServerPlayer joined) {
        if (player == joined && client.level != null) return;
        client.gui.setScreen(null);
        player = joined;
        if (client.level == null) {
            var level = new ClientLevel();
            level.setGameTime(server.overworld().getGameTime());
            client.level = level;
            // With remote set the client reports no integrated server, as if joined to another
            // server, though the server still runs in this process.
            client.setSingleplayerServer(remote ? null : server);
            client.player = new LocalPlayer(joined.getUUID(), joined.getScoreboardName(), level);
            syncPlayer();
            // Every overworld block is copied at once, where the game sends only the chunks within
            // view distance as chunk packets.
            server.overworld().blocks().forEach((pos, state) -> level.setBlock(pos, state, 0));
            for (BlockEntity entity : server.overworld().blockEntities()) {
                var copy = level.getBlockEntity(entity.getBlockPos());
                if (copy != null) copy.loadWithComponents(entity.getUpdateTag(REGISTRIES), REGISTRIES);
            }
        } else {
            client.player = new LocalPlayer(joined.getUUID(), joined.getScoreboardName(), client.level);
            syncPlayer();
        }
    }

    private void disconnectClient() {
        if (client.level == null) return;
        loader.clientDisconnect(client);
        client.gui.setScreen(null);
        client.getSoundManager().stopAll();
        client.level.unload();
        client.level = null;
        client.player = null;
        client.hitResult = null;
        client.setSingleplayerServer(null);
        client.runAllTasks();
    }

    private void leave(ServerPlayer leaving) {
        if (leaving == player) {
            disconnectClient();
            player = null;
        }
        leaving.disconnect();
        server.getPlayerList().remove(leaving);
        loader.playerLeft(leaving);
    }

    private void stopServer() {
        if (server == null) return;
        for (ServerPlayer joined : server.getPlayerList().getPlayers()) leave(joined);
        server.stop();
        loader.serverStopped(server);
        server.overworld().unload();
        server = null;
    }

    private void stop() throws IOException {
        if (server != null) save();
        stopServer();
        running = false;
        print("stopped");
    }

    private void loadServer() throws IOException {
        server = new IntegratedServer(worldDir(), thread);
        var level = server.overworld();
        // Each update reaches the client whether or not its chunk is in range, where the game
        // sends it only to players tracking that chunk.
        level.onBlockUpdated(pos -> {
            if (player == null || client.level == null) return;
            BlockState state = level.getBlockState(pos);
            BlockEntity entity = level.getBlockEntity(pos);
            ClientboundBlockEntityDataPacket packet = entity == null ? null : entity.getUpdatePacket();
            client.schedule(() -> {
                if (client.level == null) return;
                client.level.setBlock(pos, state, 0);
                var copy = client.level.getBlockEntity(pos);
                if (packet != null && copy != null) copy.loadWithComponents(packet.tag(), REGISTRIES);
            });
        });
        // One file of blocks with their states and block entity data stands in for the game's
        // region files and level.dat.
        Path file = worldDir().resolve("blocks.dat");
        if (!Files.exists(file)) return;
        try (var in = new DataInputStream(Files.newInputStream(file))) {
            long time = in.readLong();
            for (int i = 0; i < time; i++) level.tickTime();
            for (int count = in.readInt(); count > 0; count--) {
                var pos = new BlockPos(in.readInt(), in.readInt(), in.readInt());
                var id = Identifier.parse(in.readUTF());
                var block = BuiltInRegistries.BLOCK.getOptional(id).orElse(null);
                BlockState state = block == null ? null : block.defaultBlockState();
                for (int properties = in.readInt(); properties > 0; properties--) {
                    String property = in.readUTF(), value = in.readUTF();
                    if (state != null) state = withValue(state, property, value);
                }
                CompoundTag data = in.readBoolean() ? CompoundTag.read(in) : null;
                if (state == null) {
                    print("warning: unknown block " + id + " at " + pos.toShortString() + " dropped");
                    continue;
                }
                level.setBlock(pos, state, 0);
                var entity = level.getBlockEntity(pos);
                if (entity != null && data != null) entity.loadWithComponents(data, REGISTRIES);
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static BlockState withValue(BlockState state, String name, String value) {
        for (var property : state.getProperties())
            if (property.getName().equals(name)) {
                try {
                    return state.setValue((net.minecraft.world.level.block.state.properties.Property) property, (Comparable) property.parse(value));
                } catch (IllegalArgumentException invalid) {
                    return state;
                }
            }
        return state;
    }

    private void save() throws IOException {
        if (server == null) throw new IllegalStateException("the server is stopped");
        Files.createDirectories(worldDir());
        var level = server.overworld();
        var blocks = level.blocks();
        try (var out = new DataOutputStream(Files.newOutputStream(worldDir().resolve("blocks.dat")))) {
            out.writeLong(level.getGameTime());
            out.writeInt(blocks.size());
            for (var entry : blocks.entrySet()) {
                var pos = entry.getKey();
                var state = entry.getValue();
                out.writeInt(pos.getX());
                out.writeInt(pos.getY());
                out.writeInt(pos.getZ());
                out.writeUTF(String.valueOf(BuiltInRegistries.BLOCK.getKey(state.getBlock())));
                out.writeInt(state.getProperties().size());
                for (var property : state.getProperties()) {
                    out.writeUTF(property.getName());
                    out.writeUTF(state.valueName(property));
                }
                var entity = level.getBlockEntity(pos);
                out.writeBoolean(entity != null);
                if (entity != null) entity.saveWithoutMetadata(REGISTRIES).write(out);
            }
        }
        print("saved " + blocks.size() + " blocks to " + worldDir());
    }

    private void reload() throws IOException {
        save();
        record Joined(String name, int level, Vec3 pos, Direction facing, boolean sneaking, ItemStack main, ItemStack off) {}
        String playing = player == null ? null : player.getScoreboardName();
        var joined = server.getPlayerList().getPlayers().stream().map(p -> new Joined(p.getScoreboardName(), p.permissions().level(),
                p.position(), p.getDirection(), p.isShiftKeyDown(), p.getMainHandItem(), p.getOffhandItem())).toList();
        stopServer();
        loadServer();
        for (var back : joined) {
            var rejoined = newPlayer(back.name(), back.level());
            rejoined.setPos(back.pos());
            rejoined.setDirection(back.facing());
            rejoined.setShiftKeyDown(back.sneaking());
            rejoined.setItemInHand(false, back.main());
            rejoined.setItemInHand(true, back.off());
            server.getPlayerList().add(rejoined);
            if (back.name().equals(playing)) connect(rejoined);
        }
        print("reloaded the world" + (playing == null ? "" : "; playing as " + playing));
    }
}
