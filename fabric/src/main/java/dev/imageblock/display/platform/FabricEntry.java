/*
 * Common entry point that Fabric calls on startup; it hands all setup to ImageBlockMod.
 */
package dev.imageblock.display.platform;

import dev.imageblock.display.ImageBlockMod;

import net.fabricmc.api.ModInitializer;

public final class FabricEntry implements ModInitializer {
    @Override
    public void onInitialize() {
        ImageBlockMod.initialize();
    }
}
