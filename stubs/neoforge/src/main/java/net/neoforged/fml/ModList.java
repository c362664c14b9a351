// Stand-in for FML's ModList: the loaded mods.
package net.neoforged.fml;

import java.util.Set;

import net.neoforged.fml.startup.Client;

public final class ModList {
    private final Set<String> mods;

    private ModList(Set<String> mods) { this.mods = Set.copyOf(mods); }

    /**
     * New each call; FML keeps one instance.
     */
    public static ModList get() { return new ModList(Client.mods()); }

    public boolean isLoaded(String id) { return mods.contains(id); }
}
