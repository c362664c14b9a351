// Stand-in for FML's client launcher: reads the mod id from META-INF/neoforge.mods.toml, constructs the mod's
// @Mod classes with the mod bus, posts the mod-bus events in the game's order, then runs the game session,
// posting the game-bus events where the game does those things.
package net.neoforged.fml.startup;

import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.session.GameSession;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterSpecialModelRendererEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.client.gui.GuiLayer;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class Client implements GameSession.Loader {
    private static final Pattern MOD_ID = Pattern.compile("^\\[\\[mods]]\\s*(?:\\n(?!\\[)[^\\n]*)*?\\n\\s*modId\\s*=\\s*\"([^\"]+)\"", Pattern.MULTILINE);
    private static final Set<String> MODS = new LinkedHashSet<>();
    private Map<Identifier, GuiLayer> layers = Map.of();

    public static Set<String> mods() { return Collections.unmodifiableSet(MODS); }

    public static void main(String[] args) throws Exception {
        GameSession.main(args, Client::launch);
    }

    public static GameSession launch(Path gameDir, boolean remote, PrintStream out) throws Exception {
        if (System.getProperty("log4j2.loggerContextFactory") == null)
            System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        var loader = new Client();
        var session = new GameSession(gameDir, remote, loader, out);
        SoundManager.streamsFrom((sound, library) -> sound.getStream(library, sound.getSound(), sound.isLooping()));
        IEventBus modBus = BusBuilder.builder().build();
        for (URL toml : Collections.list(Client.class.getClassLoader().getResources("META-INF/neoforge.mods.toml"))) {
            String text;
            try (var in = toml.openStream()) {
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            // Mod ids come from a regex over the text, not a TOML parser, so an id is found only
            // on a quoted modId line inside a [[mods]] table.
            var ids = MOD_ID.matcher(text).results().map(match -> match.group(1)).toList();
            MODS.addAll(ids);
            ids.forEach(id -> GameSession.print("Loading mod " + id));
            for (Class<?> type : classes(toml)) {
                var mod = type.getAnnotation(Mod.class);
                if (mod == null || !ids.contains(mod.value()) || !Arrays.asList(mod.dist()).contains(Dist.CLIENT)) continue;
                GameSession.print("constructing @Mod " + type.getName());
                // Only a constructor that takes just the mod bus is used; FML also accepts
                // constructors taking the mod container or the dist.
                type.getDeclaredConstructor(IEventBus.class).newInstance(modBus);
            }
        }
        for (var registry : BuiltInRegistries.ALL) {
            GameSession.print("RegisterEvent " + registry.key().identifier());
            modBus.post(new RegisterEvent(registry));
        }
        modBus.post(new RegisterPayloadHandlersEvent());
        var setup = modBus.post(new FMLClientSetupEvent());
        setup.work().forEach(Runnable::run);
        modBus.post(new EntityRenderersEvent.RegisterRenderers());
        modBus.post(new RegisterSpecialModelRendererEvent());
        modBus.post(new RegisterClientPayloadHandlersEvent());
        loader.layers = modBus.post(new RegisterGuiLayersEvent()).layers();
        GameSession.print("posted the mod bus events");
        session.start();
        return session;
    }

    /** The classes beside the mods.toml, in its jar or class folder. */
    private static List<Class<?>> classes(URL toml) throws IOException, ClassNotFoundException {
        var names = new ArrayList<String>();
        if (toml.getProtocol().equals("jar")) {
            String jar = toml.getPath().substring("file:".length(), toml.getPath().indexOf("!/"));
            try (var file = new JarFile(java.net.URLDecoder.decode(jar, StandardCharsets.UTF_8))) {
                file.stream().map(entry -> entry.getName()).filter(name -> name.endsWith(".class")).forEach(names::add);
            }
        } else {
            Path root;
            try {
                root = Path.of(toml.toURI()).getParent().getParent();
            } catch (java.net.URISyntaxException invalid) {
                throw new IOException(invalid);
            }
            try (var files = Files.walk(root)) {
                files.map(file -> root.relativize(file).toString().replace('\\', '/')).filter(name -> name.endsWith(".class")).forEach(names::add);
            }
        }
        var classes = new ArrayList<Class<?>>();
        for (String name : names)
            if (!name.contains("module-info"))
                classes.add(Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, Client.class.getClassLoader()));
        return classes;
    }

    // ---- NeoForge's game events, posted by the game

    @Override public void serverTickEnd(MinecraftServer server) { NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server)); }
    @Override public void serverStopped(MinecraftServer server) { NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server)); }
    @Override public void playerLeft(ServerPlayer player) { NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player)); }
    /**
     * Only Post tick events are sent; NeoForge also posts the matching Pre events at the start of
     * each tick.
     */
    @Override public void clientTickEnd(Minecraft client) { NeoForge.EVENT_BUS.post(new ClientTickEvent.Post()); }
    @Override public void clientDisconnect(Minecraft client) { NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut()); }
    @Override public void levelExtracted(Minecraft client) { NeoForge.EVENT_BUS.post(new ExtractLevelRenderStateEvent()); }
    @Override public void beforeGizmos(LevelRenderer renderer) { NeoForge.EVENT_BUS.post(new SubmitCustomGeometryEvent()); }

    @Override public void hud(GuiGraphicsExtractor graphics) {
        // Draws only the layers that mods registered, not Minecraft's own HUD layers, which
        // NeoForge draws together with them.
        layers.values().forEach(layer -> layer.render(graphics, Minecraft.getInstance().getDeltaTracker()));
    }
}
