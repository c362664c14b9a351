// Stand-in for Fabric API's HudElementRegistry: the HUD elements in drawing order.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    /**
     * Only the hotbar is listed here, so it alone can be attached after, while Fabric API knows
     * every vanilla HUD element.
     */
    private static final List<Identifier> ORDER = new ArrayList<>(List.of(VanillaHudElements.HOTBAR));
    private static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

    public static void attachElementAfter(Identifier after, Identifier id, HudElement element) {
        int index = ORDER.indexOf(after);
        if (index < 0) throw new IllegalArgumentException("Unknown HUD element " + after);
        if (ELEMENTS.putIfAbsent(id, element) != null) throw new IllegalArgumentException("Duplicate HUD element " + id);
        ORDER.add(index + 1, id);
    }

    /** The mods' elements in the order they are drawn. */
    public static Map<Identifier, HudElement> elements() {
        var ordered = new LinkedHashMap<Identifier, HudElement>();
        for (Identifier id : ORDER) if (ELEMENTS.containsKey(id)) ordered.put(id, ELEMENTS.get(id));
        return ordered;
    }

    private HudElementRegistry() {}
}
