// Stand-in for Minecraft's SpecialModelRenderers: the codec of each special model type, by id.
package net.minecraft.client.renderer.special;

import java.util.HashMap;
import java.util.Map;

import com.mojang.serialization.MapCodec;

import net.minecraft.resources.Identifier;

public final class SpecialModelRenderers {
    public static final IdMapper ID_MAPPER = new IdMapper();

    public static final class IdMapper {
        private final Map<Identifier, MapCodec<? extends SpecialModelRenderer.Unbaked<?>>> codecs = new HashMap<>();

        public void put(Identifier id, MapCodec<? extends SpecialModelRenderer.Unbaked<?>> codec) {
            if (codecs.putIfAbsent(id, codec) != null) throw new IllegalArgumentException("Duplicate special model type " + id);
        }

        public MapCodec<? extends SpecialModelRenderer.Unbaked<?>> get(Identifier id) { return codecs.get(id); }
    }

    private SpecialModelRenderers() {}
}
