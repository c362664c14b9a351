/*
 * Draws the part of a display image that falls on one block of a multi-block display, as one quad
 * on the block's facing side pushed outward by Surface.depth. extractRenderState intersects this
 * tile with the image mapping and stores tile-local corners and texture coordinates in a State.
 * submit turns that State into four vertices. A null texture in the State means nothing is drawn;
 * this happens when there is no image, the image is still being requested, the tile lies outside
 * the mapped area, or no texture is available.
 */
package dev.imageblock.display.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.imageblock.display.DisplayBlock;
import dev.imageblock.display.DisplayEntity;
import dev.imageblock.display.ImageSettings;
import dev.imageblock.display.Surface;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/** Renders one tile of a display image on the block's facing side. */
public final class DisplayRenderer implements BlockEntityRenderer<DisplayEntity> {
    /**
     * Per-frame draw data. x and y run from 0 to 1 across the tile, measured from its left and top
     * edges; u and v are final texture coordinates.
     */
    public static final class State {
        public int lightCoords;
        ResourceLocation texture; Direction face; boolean plane, emissive, opaque; int color;
        float x0, y0, x1, y1; float u0, v0, u1, v1;
    }

    public State createRenderState() { return new State(); }
    public boolean shouldRenderOffScreen() { return true; }
    /**
     * The display is drawn only when the camera is in front of its surface. The dot product of the
     * vector from the surface centre to the camera with the face normal must be positive. For a
     * north face (normal 0, 0, -1) this means the camera's z is smaller than the centre's z.
     */
    @Override public boolean shouldRender(DisplayEntity entity, Vec3 camera) {
        Direction face = entity.getBlockState().getValue(DisplayBlock.FACING);
        float depth = Surface.depth(((DisplayBlock) entity.getBlockState().getBlock()).plane());
        Vec3 center = Vec3.atCenterOf(entity.getBlockPos())
                .add(face.getStepX() * depth, face.getStepY() * depth, face.getStepZ() * depth);
        Vec3 view = camera.subtract(center);
        return view.x * face.getStepX() + view.y * face.getStepY()
                + view.z * face.getStepZ() > 0;
    }

    public void extractRenderState(DisplayEntity entity, State state, float partial, Vec3 camera) {
        // Cleared first so that every early return below leaves a state that submit skips.
        state.texture = null;
        if (entity.image.isEmpty()) return;
        ClientImages.Entry image = ClientImages.get(entity.image);
        if (image == null) {
            // The pixels are not cached yet, so they are requested and this frame draws nothing.
            ClientImages.request(entity.getBlockPos(), entity.image);
            return;
        }
        // The mapping gives the image rectangle as fractions of the whole display (left/right,
        // top/bottom) together with the matching texture coordinate range.
        ImageSettings.Mapping m = entity.settings.mapping(
                image.pixels.getWidth(), image.pixels.getHeight(),
                entity.width, entity.height);
        // Intersects this tile's span with the mapped image. With width 4 and column 1, the tile
        // spans 0.25 to 0.5; if m.left is 0.3 and m.right is 0.9, then left is 0.3 and right is
        // 0.5.
        float left = Math.max((float) entity.column / entity.width, m.left());
        float right = Math.min((float) (entity.column + 1) / entity.width, m.right());
        float top = Math.max((float) entity.row / entity.height, m.top());
        float bottom = Math.min((float) (entity.row + 1) / entity.height, m.bottom());
        // An empty or zero-width overlap means the image does not reach this tile.
        if (left >= right || top >= bottom) return;
        // Converts to tile-local units. In the example above, x0 = 0.3 * 4 - 1 = 0.2 and x1 = 0.5
        // * 4 - 1 = 1.0.
        state.x0 = left * entity.width - entity.column;
        state.x1 = right * entity.width - entity.column;
        state.y0 = top * entity.height - entity.row;
        state.y1 = bottom * entity.height - entity.row;
        // Texture coordinates are interpolated by position inside the mapped rectangle. In the
        // example, (0.3 - 0.3) / 0.6 = 0 gives m.u0, and (0.5 - 0.3) / 0.6 ≈ 0.333 gives one third
        // of the way to m.u1.
        state.u0 = lerp(m.u0(), m.u1(), (left - m.left()) / (m.right() - m.left()));
        state.u1 = lerp(m.u0(), m.u1(), (right - m.left()) / (m.right() - m.left()));
        state.v0 = lerp(m.v0(), m.v1(), (top - m.top()) / (m.bottom() - m.top()));
        state.v1 = lerp(m.v0(), m.v1(), (bottom - m.top()) / (m.bottom() - m.top()));
        // If no texture is returned, the coordinates computed above are left unused because
        // state.texture stays null.
        ClientImages.Texture texture = image.texture(entity.image, entity.settings.rgb());
        if (texture == null) return;
        // Image-relative coordinates are mapped through the texture's own u and v functions before
        // drawing.
        state.u0 = texture.u(state.u0); state.u1 = texture.u(state.u1);
        state.v0 = texture.v(state.v0); state.v1 = texture.v(state.v1);
        state.texture = texture.id();
        state.emissive = entity.settings.emissive();
        state.opaque = image.opaque();
        // Emissive displays are tinted with the client brightness preference; others use opaque
        // white, which leaves the texture unchanged.
        state.color = state.emissive ? DisplayPreferences.brightness().color() : 0xFFFFFFFF;
        state.face = entity.getBlockState().getValue(DisplayBlock.FACING);
        state.plane = ((DisplayBlock) entity.getBlockState().getBlock()).plane();
    }
    private static float lerp(float a, float b, float t) { return a + (b - a) * t; }

    @Override public void render(DisplayEntity entity, float partial, PoseStack pose,
            MultiBufferSource buffers, int light, int overlay, Vec3 camera) {
        State state = createRenderState();
        state.lightCoords = light;
        extractRenderState(entity, state, partial, Minecraft.getInstance().gameRenderer.getMainCamera().getPosition());
        submit(state, pose, buffers);
    }

    /**
     * Draws nothing unless extractRenderState set a texture.
     */
    public void submit(State state, PoseStack pose, MultiBufferSource buffers) {
        if (state.texture == null) return;
        // right and up are the in-plane axes of the face, used to place tile x and y in block
        // space.
        Direction right = Surface.right(state.face), up = Surface.up(state.face);
        float depth = Surface.depth(state.plane);
        // The quad centre is the block centre moved along the face normal by the surface depth,
        // matching the point tested in shouldRender.
        float cx = .5f + state.face.getStepX() * depth;
        float cy = .5f + state.face.getStepY() * depth;
        float cz = .5f + state.face.getStepZ() * depth;
        // Emissive quads use the packed maximum block and sky light instead of the world light.
        int light = state.emissive ? 15728880 : state.lightCoords;
        PoseStack.Pose transform = pose.last();
        VertexConsumer vertices = buffers.getBuffer(
                DisplayLayers.layer(state.texture, state.emissive, state.opaque));
        // Corners are emitted bottom-left, bottom-right, top-right, top-left in tile terms, since
        // y1 is the bottom edge and y0 the top.
        vertex(vertices, transform, state, right, up, cx, cy, cz, state.x0, state.y1, state.u0, state.v1, light);
        vertex(vertices, transform, state, right, up, cx, cy, cz, state.x1, state.y1, state.u1, state.v1, light);
        vertex(vertices, transform, state, right, up, cx, cy, cz, state.x1, state.y0, state.u1, state.v0, light);
        vertex(vertices, transform, state, right, up, cx, cy, cz, state.x0, state.y0, state.u0, state.v0, light);
    }
    private static void vertex(VertexConsumer buffer, PoseStack.Pose pose, State state,
            Direction right, Direction up, float cx, float cy, float cz,
            float x, float y, float u, float v, int light) {
        // Recentres tile coordinates on 0.5 and flips y, because tile y grows downward while the
        // up axis grows upward. x = 0, y = 0 gives rx = -0.5 and uy = 0.5, which is the top-left
        // corner.
        float rx = x - .5f, uy = .5f - y;
        buffer.addVertex(pose,
                cx + right.getStepX() * rx + up.getStepX() * uy,
                cy + right.getStepY() * rx + up.getStepY() * uy,
                cz + right.getStepZ() * rx + up.getStepZ() * uy
        ).setColor(state.color).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light).setNormal(pose, state.face.getStepX(),
                        state.face.getStepY(), state.face.getStepZ());
    }
}
