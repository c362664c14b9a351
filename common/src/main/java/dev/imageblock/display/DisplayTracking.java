/*
 * Forwards display block-entity load and unload events to listeners set by listen, only for
 * client-side levels; until listen is called both listeners do nothing, and each call replaces the
 * previous pair.
 */
package dev.imageblock.display;

import java.util.function.Consumer;

public final class DisplayTracking {
    private static Consumer<DisplayEntity> loaded = entity -> {};
    private static Consumer<DisplayEntity> unloaded = entity -> {};
    public static void listen(Consumer<DisplayEntity> load, Consumer<DisplayEntity> unload) {
        loaded = load;
        unloaded = unload;
    }
    public static void loaded(DisplayEntity entity) { if (entity.getLevel() != null && entity.getLevel().isClientSide()) loaded.accept(entity); }
    public static void unloaded(DisplayEntity entity) { if (entity.getLevel() != null && entity.getLevel().isClientSide()) unloaded.accept(entity); }
    private DisplayTracking() {}
}
