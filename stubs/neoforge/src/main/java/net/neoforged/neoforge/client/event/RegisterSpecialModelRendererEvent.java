// Stand-in for NeoForge's event for registering special model renderer types.
package net.neoforged.neoforge.client.event;

import com.mojang.serialization.MapCodec;

import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.client.renderer.special.SpecialModelRenderers;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;

public class RegisterSpecialModelRendererEvent extends Event {
    public void register(Identifier id, MapCodec<? extends SpecialModelRenderer.Unbaked<?>> codec) { SpecialModelRenderers.ID_MAPPER.put(id, codec); }
}
