// Stand-in for Fabric API's level extraction events.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

public final class LevelExtractionEvents {
    public static final Event<EndExtraction> END_EXTRACTION = Event.create(listeners -> context -> listeners.forEach(l -> l.endExtraction(context)));

    public record Context(Minecraft client) {}

    @FunctionalInterface
    public interface EndExtraction {
        void endExtraction(Context context);
    }

    private LevelExtractionEvents() {}
}
