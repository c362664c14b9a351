// Stand-in for Minecraft's SpecialModelRenderer: an item model drawn by code.
package net.minecraft.client.renderer.special;

import java.util.function.Consumer;

import org.joml.Vector3fc;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.MapCodec;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemStack;

public interface SpecialModelRenderer<T> {
    void submit(T argument, PoseStack poses, SubmitNodeCollector collector, int light, int overlay, boolean foil, int outline);

    void getExtents(Consumer<Vector3fc> output);

    T extractArgument(ItemStack stack);

    interface Unbaked<T> {
        MapCodec<? extends Unbaked<T>> type();

        SpecialModelRenderer<T> bake(BakingContext context);
    }

    interface BakingContext {}
}
