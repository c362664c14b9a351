/*
 * Wraps one tag and forwards each typed lookup to it with a caller-given fallback, so
 * DisplayEntity's read method can ask for string, int, float and boolean values by key.
 */
package dev.imageblock.display;

import net.minecraft.class_2487;

final class TagReader {
    private final class_2487 tag;

    TagReader(class_2487 tag) {
        this.tag = tag;
    }

    String getStringOr(String key, String fallback) {
        return tag.method_68564(key, fallback);
    }

    int getIntOr(String key, int fallback) {
        return tag.method_68083(key, fallback);
    }

    float getFloatOr(String key, float fallback) {
        return tag.method_66563(key, fallback);
    }

    boolean getBooleanOr(String key, boolean fallback) {
        return tag.method_68566(key, fallback);
    }
}
