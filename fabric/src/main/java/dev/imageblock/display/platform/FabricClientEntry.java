/*
 * Client entry point that Fabric calls on client start; it hands all setup to ImageBlockClient.
 */
package dev.imageblock.display.platform;

import dev.imageblock.display.client.ImageBlockClient;

import net.fabricmc.api.ClientModInitializer;

public final class FabricClientEntry implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        ImageBlockClient.initialize();
    }
}
