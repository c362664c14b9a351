// Stand-in for Fabric API's level render events.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.renderer.LevelRenderer;

public final class LevelRenderEvents {
    public static final Event<BeforeGizmos> BEFORE_GIZMOS = Event.create(listeners -> context -> listeners.forEach(l -> l.beforeGizmos(context)));

    public record Context(LevelRenderer levelRenderer) {}

    @FunctionalInterface
    public interface BeforeGizmos {
        void beforeGizmos(Context context);
    }

    private LevelRenderEvents() {}
}
