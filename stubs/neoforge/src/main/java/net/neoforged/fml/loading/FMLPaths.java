// Stand-in for FML's paths: the game directory and its config folder.
package net.neoforged.fml.loading;

import java.nio.file.Path;

import net.minecraft.session.GameSession;

public enum FMLPaths {
    GAMEDIR, CONFIGDIR;

    public Path get() {
        var session = GameSession.current();
        if (session == null) return null;
        return this == GAMEDIR ? session.gameDir() : session.configDir();
    }
}
