/*
 * Holds one pair of replaceable callbacks and passes a display entity to them only when its level
 * is non-null and method_8608 is true; until listen runs, both callbacks are no-ops.
 */
package dev.imageblock.display;

import java.util.function.Consumer;

/**
 * Forwards client-side display load and unload events to the registered listeners.
 */
public final class DisplayTracking {
	private static Consumer<DisplayEntity> loaded = entity -> {};
	private static Consumer<DisplayEntity> unloaded = entity -> {};

	/**
	 * A later call replaces both earlier callbacks.
	 */
	public static void listen(Consumer<DisplayEntity> load, Consumer<DisplayEntity> unload) {
		loaded = load;
		unloaded = unload;
	}

	public static void loaded(DisplayEntity entity) {
		if (entity.method_10997() != null && entity.method_10997().method_8608()) loaded.accept(entity);
	}

	public static void unloaded(DisplayEntity entity) {
		if (entity.method_10997() != null && entity.method_10997().method_8608()) unloaded.accept(entity);
	}

	private DisplayTracking() {
	}
}
