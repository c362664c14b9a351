/*
 * Draws the wand item from a textured quad mesh read from the mod's wand/mesh.json resource. The
 * constructor checks each material and stores it as a texture plus a vertex array, then builds the
 * eight corners of the mesh's bounding box. render streams those vertices unchanged into a cutout
 * entity buffer per material, and getExtents reports the corners. Unbaked is the codec-registered
 * entry point; each bake builds a new renderer, so the resource is read again on every bake.
 */
package dev.imageblock.display.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.serialization.MapCodec;

import dev.imageblock.display.ImageBlockMod;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class WandRenderer implements SpecialModelRenderer<Void> {
    /**
     * Each row of vertices holds eight floats in the order render reads them: position x, y, z,
     * texture u, v, then normal x, y, z.
     */
    private record Group(ResourceLocation texture, float[][] vertices) {}

    private final List<Group> groups = new ArrayList<>();
    private final Vector3fc[] bounds = new Vector3fc[8];

    private WandRenderer() {
        Resource resource = Minecraft.getInstance().getResourceManager()
                .getResource(ImageBlockMod.id("wand/mesh.json")).orElseThrow();

        try (BufferedReader reader = resource.openAsReader()) {
            JsonObject mesh = JsonParser.parseReader(reader).getAsJsonObject();
            for (JsonElement value : mesh.getAsJsonArray("materials")) {
                JsonObject material = value.getAsJsonObject();
                JsonArray source = material.getAsJsonArray("vertices");
                // Vertices form quads, so the count must be a positive multiple of four; the upper
                // limit caps how much one material can allocate.
                if (source.isEmpty() || source.size() % 4 != 0 || source.size() > 100_000) {
                    throw new IllegalArgumentException("Invalid wand mesh");
                }

                float[][] vertices = new float[source.size()][8];
                for (int vertexIndex = 0; vertexIndex < source.size(); vertexIndex++) {
                    JsonArray components = source.get(vertexIndex).getAsJsonArray();
                    if (components.size() != 8) {
                        throw new IllegalArgumentException("Invalid wand vertex");
                    }
                    for (int component = 0; component < 8; component++) {
                        vertices[vertexIndex][component] = components.get(component).getAsFloat();
                        // Rejecting NaN and infinity here keeps render from ever emitting such
                        // values; one bad component fails the whole load.
                        if (!Float.isFinite(vertices[vertexIndex][component])) {
                            throw new IllegalArgumentException("Nonfinite wand vertex");
                        }
                    }
                }
                groups.add(new Group(ImageBlockMod.id(material.get("texture").getAsString()), vertices));
            }
            JsonArray extent = mesh.getAsJsonArray("bounds");
            // The eight box corners, each axis picked from the min or max entry
            for (int i = 0; i < 8; i++) {
                // Entry 0 of bounds gives one corner and entry 1 the opposite one; bits 0, 1 and 2
                // of i choose the source for x, y and z, so i = 5 (binary 101) takes x and z from
                // entry 1 and y from entry 0.
                bounds[i] = new Vector3f(
                        extent.get(i & 1).getAsJsonArray().get(0).getAsFloat(),
                        extent.get(i >> 1 & 1).getAsJsonArray().get(1).getAsFloat(),
                        extent.get(i >> 2 & 1).getAsJsonArray().get(2).getAsFloat());
            }
        } catch (IOException error) {
            // Only reading failures are wrapped here; a missing resource fails earlier through
            // orElseThrow, and malformed JSON or a bad shape surfaces as Gson's or the checks' own
            // runtime exception.
            throw new IllegalStateException("Wand mesh unavailable", error);
        }
    }

    @Override
    public Void extractArgument(ItemStack stack) {
        // The mesh is the same for every stack, so no per-stack argument exists and render
        // receives null.
        return null;
    }

    @Override
    public void render(Void ignored, ItemDisplayContext context, PoseStack poses,
                       MultiBufferSource buffers, int light, int overlay, boolean foil) {
        for (Group group : groups) {
            PoseStack.Pose pose = poses.last();
            VertexConsumer buffer = buffers.getBuffer(RenderType.entityCutout(group.texture()));
            for (float[] v : group.vertices()) {
                // Color -1 is opaque white, leaving the texture untinted; light and overlay pass
                // through unchanged, while the display context and foil flag have no effect on the
                // output.
                buffer.addVertex(pose, v[0], v[1], v[2])
                        .setColor(-1)
                        .setUv(v[3], v[4])
                        .setOverlay(overlay)
                        .setLight(light)
                        .setNormal(pose, v[5], v[6], v[7]);
            }
        }
    }

    @Override
    public void getExtents(Set<Vector3f> output) {
        for (Vector3fc vertex : bounds) {
            // Copies are added so the caller can change the vectors in the set without altering
            // the stored corners.
            output.add(new Vector3f(vertex));
        }
    }

    public record Unbaked() implements SpecialModelRenderer.Unbaked {
        /**
         * The unbaked form carries no settings, so a unit codec that always decodes to one shared
         * instance is enough.
         */
        public static final MapCodec<Unbaked> CODEC = MapCodec.unit(new Unbaked());

        @Override
        public MapCodec<Unbaked> type() {
            return CODEC;
        }

        @Override
        public SpecialModelRenderer<Void> bake(EntityModelSet context) {
            return new WandRenderer();
        }
    }
}
