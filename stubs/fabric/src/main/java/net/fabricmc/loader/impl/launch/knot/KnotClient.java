// Stand-in for Fabric Loader's client launcher: reads every fabric.mod.json on the class path, runs the main and
// then the client entrypoints, keeps the modmenu ones, and hands over to the game session, firing Fabric API's
// events where the game does those things.
package net.fabricmc.loader.impl.launch.knot;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.terraformersmc.modmenu.api.ModMenuApi;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelExtractionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.client.sound.v1.FabricSoundInstance;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.session.GameSession;

public final class KnotClient implements FabricLoader, GameSession.Loader {
    private static KnotClient instance;
    private final GameSession session;
    private final Map<String, JsonObject> mods = new LinkedHashMap<>();
    private final Map<String, List<ModMenuApi>> modMenus = new LinkedHashMap<>();

    private KnotClient(Path gameDir, boolean remote, PrintStream out) {
        instance = this;
        session = new GameSession(gameDir, remote, this, out);
    }

    public static FabricLoader loader() {
        if (instance == null) throw new IllegalStateException("Fabric Loader is not running");
        return instance;
    }

    public static void main(String[] args) throws Exception {
        GameSession.main(args, KnotClient::launch);
    }

    public static GameSession launch(Path gameDir, boolean remote, PrintStream out) throws Exception {
        var loader = new KnotClient(gameDir, remote, out);
        SoundManager.streamsFrom((sound, library) -> sound instanceof FabricSoundInstance fabric
                ? fabric.getAudioStream(library, sound.getSound().getLocation(), sound.isLooping())
                : library.getStream(sound.getSound().getLocation(), sound.isLooping()));
        // Mods come only from fabric.mod.json files on the class path here and no dependencies are
        // checked, while Fabric Loader also scans the mods folder and resolves dependencies before
        // running entrypoints.
        for (URL url : Collections.list(KnotClient.class.getClassLoader().getResources("fabric.mod.json"))) {
            try (var reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                var mod = JsonParser.parseReader(reader).getAsJsonObject();
                loader.mods.put(mod.get("id").getAsString(), mod);
                GameSession.print("Loading mod " + mod.get("id").getAsString() + " " + mod.get("version").getAsString());
            }
        }
        for (var mod : loader.mods.entrySet())
            for (ModInitializer entry : entrypoints(mod.getValue(), "main", ModInitializer.class)) {
                GameSession.print("main entrypoint " + entry.getClass().getName());
                entry.onInitialize();
            }
        for (var mod : loader.mods.entrySet())
            for (ClientModInitializer entry : entrypoints(mod.getValue(), "client", ClientModInitializer.class)) {
                GameSession.print("client entrypoint " + entry.getClass().getName());
                entry.onInitializeClient();
            }
        for (var mod : loader.mods.entrySet()) {
            var menus = entrypoints(mod.getValue(), "modmenu", ModMenuApi.class);
            menus.forEach(entry -> GameSession.print("modmenu entrypoint " + entry.getClass().getName()));
            loader.modMenus.put(mod.getKey(), menus);
        }
        loader.session.start();
        return loader.session;
    }

    private static <T> List<T> entrypoints(JsonObject mod, String name, Class<T> type) throws ReflectiveOperationException {
        var found = new ArrayList<T>();
        if (!mod.has("entrypoints") || !mod.getAsJsonObject("entrypoints").has(name)) return found;
        for (JsonElement entry : mod.getAsJsonObject("entrypoints").getAsJsonArray(name)) {
            // Only plain class names work here, built with the no-argument constructor and any
            // adapter key ignored, while Fabric Loader's default adapter also accepts Class::field
            // and Class::method references.
            String className = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
            found.add(type.cast(Class.forName(className).getDeclaredConstructor().newInstance()));
        }
        return found;
    }

    @Override public Path getGameDir() { return session.gameDir(); }
    @Override public Path getConfigDir() { return session.configDir(); }
    /**
     * Only ids from the fabric.mod.json files read here count, while Fabric Loader also reports
     * built-in mods such as minecraft and java.
     */
    @Override public boolean isModLoaded(String id) { return mods.containsKey(id); }

    // ---- Fabric API's events, fired by the game

    @Override public void serverTickEnd(MinecraftServer server) { ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server); }
    @Override public void serverStopped(MinecraftServer server) { ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server); }

    @Override public void playerLeft(ServerPlayer player) {
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, player.level().getServer());
    }

    @Override public void clientTickEnd(Minecraft client) { ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client); }

    @Override public void clientDisconnect(Minecraft client) {
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new ClientPacketListener(client.player), client);
    }

    @Override public void levelExtracted(Minecraft client) { LevelExtractionEvents.END_EXTRACTION.invoker().endExtraction(new LevelExtractionEvents.Context(client)); }
    @Override public void beforeGizmos(LevelRenderer renderer) { LevelRenderEvents.BEFORE_GIZMOS.invoker().beforeGizmos(new LevelRenderEvents.Context(renderer)); }

    @Override public void hud(GuiGraphicsExtractor graphics) {
        HudElementRegistry.elements().values().forEach(element -> element.render(graphics, Minecraft.getInstance().getDeltaTracker()));
    }

    /** modmenu MODID: opens the mod's config screen, as Mod Menu's list does. */
    @Override public boolean command(GameSession session, String name, List<String> args) {
        if (!name.equals("modmenu")) return false;
        if (args.isEmpty() || !modMenus.containsKey(args.getFirst())) throw new IllegalArgumentException("no mod " + (args.isEmpty() ? "given" : args.getFirst()));
        var client = session.client();
        for (ModMenuApi menu : modMenus.get(args.getFirst())) {
            var screen = menu.getModConfigScreenFactory().create(client.gui.screen());
            if (screen != null) {
                client.gui.setScreen(screen);
                GameSession.print("opened " + screen.getClass().getSimpleName());
                return true;
            }
        }
        throw new IllegalArgumentException(args.getFirst() + " has no config screen");
    }
}
