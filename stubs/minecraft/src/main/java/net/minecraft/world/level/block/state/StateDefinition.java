// Stand-in for Minecraft's StateDefinition: the properties a block's states have.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.block.state.properties.Property;

/**
 * Keeps one state; Minecraft builds one per combination of property values.
 */
public final class StateDefinition<O, S> {
    private final List<Property<?>> properties;
    private final S any;

    StateDefinition(List<Property<?>> properties, S any) { this.properties = List.copyOf(properties); this.any = any; }

    public S any() { return any; }
    public List<Property<?>> getProperties() { return properties; }

    public static final class Builder<O, S> {
        final List<Property<?>> properties = new ArrayList<>();

        public Builder<O, S> add(Property<?>... added) { properties.addAll(List.of(added)); return this; }
    }
}
