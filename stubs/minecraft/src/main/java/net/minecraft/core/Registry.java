// Stand-in for Minecraft's registries: stores values by id and finds the id of a value.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, T> values = new LinkedHashMap<>();
    private final Map<T, Identifier> ids = new IdentityHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        if (registry.values.putIfAbsent(id, value) != null) throw new IllegalStateException("Duplicate registration " + id);
        registry.ids.put(value, id);
        return value;
    }

    public static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        return register(registry, key.identifier(), value);
    }

    public Optional<T> getOptional(Identifier id) { return Optional.ofNullable(values.get(id)); }
    /**
     * An unregistered value gives null here, where Minecraft's defaulted registries, such as items
     * and blocks, give their default id.
     */
    public Identifier getKey(T value) { return ids.get(value); }
    public Map<Identifier, T> entries() { return java.util.Collections.unmodifiableMap(values); }
}
