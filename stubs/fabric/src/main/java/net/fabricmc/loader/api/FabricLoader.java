// Stand-in for Fabric Loader's API: the game and config folders and the loaded mods.
package net.fabricmc.loader.api;

import java.nio.file.Path;

import net.fabricmc.loader.impl.launch.knot.KnotClient;

public interface FabricLoader {
    static FabricLoader getInstance() { return KnotClient.loader(); }

    Path getGameDir();

    Path getConfigDir();

    boolean isModLoaded(String id);
}
