// Stand-in for NeoForge's event for registering HUD layers, kept in drawing order.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.client.gui.GuiLayer;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

public class RegisterGuiLayersEvent extends Event {
    /**
     * The hotbar is the only vanilla layer known as an anchor here; NeoForge's event knows every
     * vanilla layer.
     */
    private final List<Identifier> order = new ArrayList<>(List.of(VanillaGuiLayers.HOTBAR));
    private final Map<Identifier, GuiLayer> layers = new LinkedHashMap<>();

    public void registerAbove(Identifier other, Identifier id, GuiLayer layer) {
        int index = order.indexOf(other);
        if (index < 0) throw new IllegalArgumentException("Unknown GUI layer " + other);
        if (layers.putIfAbsent(id, layer) != null) throw new IllegalArgumentException("Duplicate GUI layer " + id);
        order.add(index + 1, id);
    }

    /** The mods' layers in drawing order. */
    public Map<Identifier, GuiLayer> layers() {
        var ordered = new LinkedHashMap<Identifier, GuiLayer>();
        for (Identifier id : order) if (layers.containsKey(id)) ordered.put(id, layers.get(id));
        return ordered;
    }
}
