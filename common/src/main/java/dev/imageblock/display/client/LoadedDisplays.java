/*
 * Keeps a set of the display entities currently tracked, filled and emptied by callbacks handed to
 * DisplayTracking.
 */
package dev.imageblock.display.client;

import dev.imageblock.display.DisplayEntity;
import dev.imageblock.display.DisplayTracking;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

final class LoadedDisplays {
    /**
     * Membership uses reference identity, not equals.
     */
    private static final Set<DisplayEntity> ENTITIES = Collections.newSetFromMap(new IdentityHashMap<>());

    static void register() {
        DisplayTracking.listen(ENTITIES::add, ENTITIES::remove);
    }

    static Set<DisplayEntity> all() {
        // Returns a read-only live view rather than a snapshot, so later adds and removes show
        // through.
        return Collections.unmodifiableSet(ENTITIES);
    }

    static void reset() {
        // Clears the entries but leaves the registered callbacks in place.
        ENTITIES.clear();
    }

    private LoadedDisplays() {
    }
}
