// Stand-in for Minecraft's BlockState: a block with a value for each of its properties.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    private BlockState(Block block, Map<Property<?>, Comparable<?>> values) { this.block = block; this.values = values; }

    /** The state definition of a block, with the first value of each property. */
    public static StateDefinition<Block, BlockState> define(Block block, StateDefinition.Builder<Block, BlockState> builder) {
        var values = new LinkedHashMap<Property<?>, Comparable<?>>();
        for (Property<?> property : builder.properties) values.put(property, property.getPossibleValues().getFirst());
        return new StateDefinition<>(builder.properties, new BlockState(block, values));
    }

    public Block getBlock() { return block; }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property.getName() + " as it does not exist in " + block);
        return (T) value;
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property) || !property.getPossibleValues().contains(value))
            throw new IllegalArgumentException("Cannot set property " + property.getName() + " to " + value + " on " + block);
        var next = new LinkedHashMap<>(values);
        next.put(property, value);
        // Each call builds a new object, unlike Minecraft, which returns the one shared state for
        // those values, so compare states here with equals, not ==.
        return new BlockState(block, next);
    }

    public int getLightEmission() { return block.properties().lightEmission(this); }

    public List<Property<?>> getProperties() { return List.copyOf(values.keySet()); }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public String valueName(Property property) { return property.getName((Comparable) values.get(property)); }

    @Override public boolean equals(Object other) {
        return other instanceof BlockState state && state.block == block && state.values.equals(values);
    }
    @Override public int hashCode() { return Objects.hash(System.identityHashCode(block), values); }
    @Override public String toString() {
        String properties = values.keySet().stream().map(p -> p.getName() + "=" + valueName(p)).sorted().collect(Collectors.joining(","));
        return BuiltInRegistries.BLOCK.getKey(block) + (properties.isEmpty() ? "" : "[" + properties + "]");
    }
}
