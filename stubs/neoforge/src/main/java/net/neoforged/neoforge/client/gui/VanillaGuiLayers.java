// Stand-in for NeoForge's ids of the vanilla HUD layers.
package net.neoforged.neoforge.client.gui;

import net.minecraft.resources.Identifier;

public final class VanillaGuiLayers {
    public static final Identifier HOTBAR = Identifier.parse("hotbar");

    private VanillaGuiLayers() {}
}
