/*
 * Renders the wand item from a JSON mesh resource. The constructor runs when Unbaked is baked and
 * reads each material's texture id and vertex rows, checking their count and finiteness. It also
 * builds the eight corners of the box described by bounds. submit sends each material group as
 * cutout custom geometry using the item's light and overlay, and getExtents reports the corners. A
 * missing resource fails in orElseThrow, and a read failure becomes IllegalStateException.
 */
package dev.imageblock.display.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.MapCodec;

import dev.imageblock.display.ImageBlockMod;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class WandRenderer implements SpecialModelRenderer<Void> {
    /**
     * Each vertex row is x, y, z, u, v, nx, ny, nz, as submit reads them.
     */
    private record Group(Identifier texture, float[][] vertices) {}

    private final List<Group> groups = new ArrayList<>();
    private final Vector3fc[] bounds = new Vector3fc[8];

    private WandRenderer() {
        var resource = Minecraft.getInstance().getResourceManager().getResource(ImageBlockMod.id("wand/mesh.json")).orElseThrow();
        try (var reader = resource.openAsReader()) {
            var mesh = JsonParser.parseReader(reader).getAsJsonObject();
            for (JsonElement value : mesh.getAsJsonArray("materials")) {
                var material = value.getAsJsonObject();
                JsonArray source = material.getAsJsonArray("vertices");
                // The count must be a positive multiple of four and at most 100000 rows; anything
                // else rejects the whole mesh.
                if (source.isEmpty() || source.size() % 4 != 0 || source.size() > 100_000) throw new IllegalArgumentException("Invalid wand mesh");
                var vertices = new float[source.size()][8];
                for (int v = 0; v < source.size(); v++) {
                    var components = source.get(v).getAsJsonArray();
                    if (components.size() != 8) throw new IllegalArgumentException("Invalid wand vertex");
                    for (int a = 0; a < 8; a++) {
                        vertices[v][a] = components.get(a).getAsFloat();
                        // NaN or infinite components are rejected when parsed instead of reaching
                        // the vertex buffer.
                        if (!Float.isFinite(vertices[v][a])) throw new IllegalArgumentException("Nonfinite wand vertex");
                    }
                }
                // The texture string is resolved as an id in the mod's namespace.
                groups.add(new Group(ImageBlockMod.id(material.get("texture").getAsString()), vertices));
            }
            var extent = mesh.getAsJsonArray("bounds");
            // bounds holds two points; bit 0, 1 and 2 of i pick which point supplies x, y and z.
            // For example, i = 5 (binary 101) takes x and z from the second point and y from the
            // first.
            for (int i = 0; i < 8; i++) {
                bounds[i] = new Vector3f(extent.get(i & 1).getAsJsonArray().get(0).getAsFloat(),
                        extent.get(i >> 1 & 1).getAsJsonArray().get(1).getAsFloat(),
                        extent.get(i >> 2 & 1).getAsJsonArray().get(2).getAsFloat());
            }
        } catch (IOException e) {
            throw new IllegalStateException("Wand mesh unavailable", e);
        }
    }

    /**
     * Rendering does not depend on the stack, so no argument is extracted.
     */
    @Override public Void extractArgument(ItemStack stack) {
        return null;
    }

    @Override public void submit(Void ignored, PoseStack poses, SubmitNodeCollector collector, int light, int overlay, boolean foil, int outline) {
        for (Group group : groups) {
            // One submission per group, because each group uses its own textured cutout render
            // type.
            collector.submitCustomGeometry(poses, RenderTypes.entityCutout(group.texture), (pose, buffer) -> {
                for (float[] v : group.vertices) {
                    // Vertices are drawn untinted, with the positions and normals transformed by
                    // the current pose.
                    buffer.addVertex(pose, v[0], v[1], v[2]).setColor(0xFFFFFFFF).setUv(v[3], v[4])
                            .setOverlay(overlay).setLight(light).setNormal(pose, v[5], v[6], v[7]);
                }
            });
        }
    }

    @Override public void getExtents(Consumer<Vector3fc> output) {
        for (Vector3fc vertex : bounds) {
            output.accept(vertex);
        }
    }

    public record Unbaked() implements SpecialModelRenderer.Unbaked<Void> {
        /**
         * The unit codec carries no fields, so every Unbaked is equivalent.
         */
        public static final MapCodec<Unbaked> CODEC = MapCodec.unit(new Unbaked());

        @Override public MapCodec<Unbaked> type() {
            return CODEC;
        }

        /**
         * Each bake constructs a new renderer, which reads the mesh from the resource manager
         * again.
         */
        @Override public SpecialModelRenderer<Void> bake(SpecialModelRenderer.BakingContext context) {
            return new WandRenderer();
        }
    }
}
