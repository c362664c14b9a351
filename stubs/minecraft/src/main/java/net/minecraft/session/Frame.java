// Part of the game session stand-in: one frame drawn as the game draws it, printed instead of rasterized: the
// level extraction hooks, each block entity's renderer, the held item's special model, then the gizmos.
package net.minecraft.session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Vector3f;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.client.renderer.special.SpecialModelRenderers;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class Frame implements SubmitNodeCollector {
    private static final Map<Identifier, SpecialModelRenderer<?>> ITEM_RENDERERS = new HashMap<>();
    private final Consumer<String> out;
    private String owner = "";

    Frame(Consumer<String> out) { this.out = out; }

    void draw(Minecraft client, GameSession.Loader loader) {
        var player = client.player;
        // The eye stays at standing height while sneaking, where the game lowers the camera to
        // 1.27.
        var eye = player.position().add(0, 1.62, 0);
        var facing = player.getDirection();
        client.gameRenderer.mainCamera().setCullFrustum(new Frustum(eye, new Vec3(facing.getStepX(), facing.getStepY(), facing.getStepZ()), 110, 256));
        var camera = new CameraRenderState();
        camera.pos = eye;
        for (BlockEntity entity : client.level.blockEntities()) {
            var renderer = BlockEntityRenderers.renderer(entity.getType());
            if (renderer == null) continue;
            var state = renderer.createRenderState();
            renderer.extractRenderState(entity, state, client.getDeltaTracker().getGameTimeDeltaPartialTick(false), eye, null);
            if (!renderer.shouldRender(entity, eye) || !renderer.shouldRenderOffScreen()
                    && !client.gameRenderer.mainCamera().getCullFrustum().isVisible(new AABB(entity.getBlockPos()))) continue;
            var poses = new PoseStack();
            // Translates by the absolute block position, where the game subtracts the camera
            // position, so printed vertices are in world coordinates.
            poses.translate(entity.getBlockPos().getX(), entity.getBlockPos().getY(), entity.getBlockPos().getZ());
            owner = "block " + entity.getBlockPos().toShortString();
            renderer.submit(state, poses, this, camera);
        }
        loader.levelExtracted(client);
        drawItem(player.getMainHandItem());
        var gizmos = client.levelRenderer.frameGizmos();
        gizmos.rects().clear();
        loader.beforeGizmos(client.levelRenderer);
        for (var rect : gizmos.rects())
            out.accept(String.format(Locale.ROOT, "gizmo rect %s %s %s %s stroke #%08X width %.1f fill #%08X%s", rect.a(), rect.b(), rect.c(), rect.d(),
                    rect.style().stroke(), rect.style().strokeWidth(), rect.style().fill(), rect.alwaysOnTop()[0] ? " on top" : ""));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void drawItem(ItemStack stack) {
        if (stack.isEmpty()) return;
        var id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // The definition is found by the item's registry id, where the game follows the item_model
        // component, which usually holds that id.
        var model = Minecraft.getInstance().getResourceManager().getResource(Identifier.fromNamespaceAndPath(id.getNamespace(), "items/" + id.getPath() + ".json"));
        if (model.isEmpty()) return;
        JsonObject definition;
        try (var reader = model.get().openAsReader()) {
            definition = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("model");
        } catch (java.io.IOException failure) {
            throw new java.io.UncheckedIOException(failure);
        }
        // Only a top-level special model is drawn; the game also resolves condition, select and
        // composite models that may wrap one.
        if (!definition.get("type").getAsString().equals("minecraft:special")) return;
        var fields = definition.getAsJsonObject("model");
        var type = Identifier.parse(fields.get("type").getAsString());
        SpecialModelRenderer renderer = ITEM_RENDERERS.computeIfAbsent(id, key -> {
            var codec = SpecialModelRenderers.ID_MAPPER.get(type);
            if (codec == null) throw new IllegalStateException("Unknown special model type " + type);
            return codec.decode(fields).bake(new SpecialModelRenderer.BakingContext() {});
        });
        var min = new Vector3f(Float.MAX_VALUE);
        var max = new Vector3f(-Float.MAX_VALUE);
        renderer.getExtents(point -> {
            min.min((org.joml.Vector3fc) point);
            max.max((org.joml.Vector3fc) point);
        });
        out.accept(String.format(Locale.ROOT, "item %s special model %s extents (%.3f %.3f %.3f) .. (%.3f %.3f %.3f)", id, type,
                min.x, min.y, min.z, max.x, max.y, max.z));
        owner = "  item";
        // Drawn at the origin at full brightness with no hand or display transform, unlike the
        // game's held item.
        renderer.submit(renderer.extractArgument(stack), new PoseStack(), this, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, false, 0);
    }

    @Override public void submitCustomGeometry(PoseStack poses, RenderType type, CustomGeometryRenderer renderer) {
        var vertices = new Vertices();
        renderer.render(poses.last(), vertices);
        for (int i = 0; i + 3 < vertices.list.size(); i += 4) {
            var quad = vertices.list.subList(i, i + 4);
            var text = new StringBuilder(owner + " quad " + type);
            for (var vertex : quad)
                text.append(String.format(Locale.ROOT, " (%.3f %.3f %.3f uv %.4f %.4f)", vertex.position.x, vertex.position.y, vertex.position.z, vertex.u, vertex.v));
            text.append(String.format(Locale.ROOT, " color #%08X light 0x%08X", quad.getFirst().color, quad.getFirst().light));
            out.accept(text.toString());
        }
    }

    private static final class Vertex {
        Vector3f position;
        float u, v;
        int color, light;
    }

    /** Records vertices, each attribute set on the vertex added last. */
    private static final class Vertices implements VertexConsumer {
        final List<Vertex> list = new ArrayList<>();

        private Vertex last() { return list.getLast(); }

        @Override public VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
            var vertex = new Vertex();
            vertex.position = pose.pose().transformPosition(new Vector3f(x, y, z));
            list.add(vertex);
            return this;
        }

        @Override public VertexConsumer setColor(int argb) { last().color = argb; return this; }
        @Override public VertexConsumer setUv(float u, float v) { last().u = u; last().v = v; return this; }
        @Override public VertexConsumer setOverlay(int overlay) { return this; }
        @Override public VertexConsumer setLight(int light) { last().light = light; return this; }
        @Override public VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) { return this; }
    }
}
