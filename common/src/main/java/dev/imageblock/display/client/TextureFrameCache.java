/*
 * Keeps prepared frames under a byte budget, evicting the least recently used ones, with every
 * method synchronized on the cache. A caller reads `generation()` before preparing a frame and
 * passes it back to `put`, so frames prepared before a `clear` are discarded.
 */
package dev.imageblock.display.client;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Size-bounded LRU cache of prepared texture frames. Clearing bumps the generation so that
 * puts started against an older generation are dropped.
 */
final class TextureFrameCache {
    record Key(String hash, int frame, boolean rgb) {
    }

    private final long capacity;
    /**
     * Access order makes each `get` move the entry to the end, so iteration starts with the least
     * recently used entry.
     */
    private final LinkedHashMap<Key, PreparedTexture> frames = new LinkedHashMap<>(16, 0.75f, true);
    private long bytes;
    private int generation;

    TextureFrameCache(long capacity) {
        if (capacity < 0) throw new IllegalArgumentException("Negative cache capacity");
        this.capacity = capacity;
    }

    synchronized int generation() {
        return generation;
    }

    synchronized long bytes() {
        return bytes;
    }

    synchronized PreparedTexture get(Key key) {
        return frames.get(key);
    }

    synchronized void put(Key key, PreparedTexture frame, int expectedGeneration) {
        // Ignores stale generations and single frames larger than the whole capacity; replacing a
        // key subtracts the old frame's size before adding the new one.
        if (expectedGeneration != generation || frame.bytes() > capacity) return;
        PreparedTexture old = frames.put(key, frame);
        if (old != null) bytes -= old.bytes();
        bytes += frame.bytes();
        trimTo(capacity);
    }

    synchronized void trimTo(long allowedBytes) {
        if (allowedBytes < 0) throw new IllegalArgumentException("Negative cache budget");
        Iterator<PreparedTexture> iterator = frames.values().iterator();
        // Evicts from the least recently used end until the total fits, or until the cache is
        // empty.
        while (bytes > allowedBytes && iterator.hasNext()) {
            bytes -= iterator.next().bytes();
            iterator.remove();
        }
    }

    synchronized void clear() {
        generation++;
        frames.clear();
        bytes = 0L;
    }
}
