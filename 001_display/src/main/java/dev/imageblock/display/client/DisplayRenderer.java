/*
 * Draws a DisplayEntity's share of its image as one textured quad just in front of the block face
 * it points toward. Each render call builds a fresh State: extractRenderState works out which
 * slice of the image falls on this block from the entity's column and row in a width × height grid
 * and the ImageSettings mapping, then converts it to texture coordinates; submit emits four
 * vertices in block space. A null State.texture means nothing is drawn. method_33892 tells whether
 * the camera is on the front side of the face.
 */
package dev.imageblock.display.client;

import dev.imageblock.display.DisplayBlock;
import dev.imageblock.display.DisplayEntity;
import dev.imageblock.display.ImageSettings;
import dev.imageblock.display.Surface;

import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_827;

public final class DisplayRenderer implements class_827<DisplayEntity> {
    /**
     * x0..y1 are block-local positions from 0 to 1, measured from the left and top edges; u0..v1
     * are the matching texture coordinates.
     */
    public static final class State {
        public int lightCoords;
        class_2960 texture;
        class_2350 face;
        boolean plane;
        boolean emissive;
        boolean opaque;
        int color;
        float x0, y0, x1, y1, u0, v0, u1, v1;
    }

    public State createRenderState() {
        return new State();
    }

    @Override
    public boolean method_3563() {
        return true;
    }

    @Override
    public boolean method_33892(DisplayEntity entity, class_243 camera) {
        // Dot product of the camera-to-quad vector with the face normal: positive only when the
        // camera is in front; e.g. facing +x with the camera at a larger x than the quad center.
        class_2350 face = entity.method_11010().method_11654(DisplayBlock.FACING);
        float depth = Surface.depth(((DisplayBlock) entity.method_11010().method_26204()).plane());
        class_243 center = class_243.method_24953(entity.method_11016())
                .method_1031(face.method_10148() * depth, face.method_10164() * depth,
                        face.method_10165() * depth);
        class_243 view = camera.method_1020(center);
        return view.field_1352 * face.method_10148()
                + view.field_1351 * face.method_10164()
                + view.field_1350 * face.method_10165() > 0.0;
    }

    public void extractRenderState(DisplayEntity entity, State state, float partial,
            class_243 camera) {
        // Cleared first so that every early return leaves nothing to draw.
        state.texture = null;
        if (entity.image.isEmpty()) {
            return;
        }
        ClientImages.Entry image = ClientImages.get(entity.image);
        if (image == null) {
            // A missing image is requested from the server, and the block draws nothing until it
            // arrives.
            ClientImages.request(entity.method_11016(), entity.image);
            return;
        }
        ImageSettings.Mapping m = entity.settings.mapping(image.pixels.getWidth(),
                image.pixels.getHeight(), entity.width, entity.height);
        // Intersects this block's cell with the mapped image rectangle, both as fractions of the
        // whole grid; e.g. width 3 and column 1 give the cell 1/3..2/3, and m.left() = 0.4 raises
        // left to 0.4.
        float left = Math.max(entity.column / (float) entity.width, m.left());
        float right = Math.min((entity.column + 1) / (float) entity.width, m.right());
        float top = Math.max(entity.row / (float) entity.height, m.top());
        float bottom = Math.min((entity.row + 1) / (float) entity.height, m.bottom());
        // An empty slice means the image does not reach this block, so nothing is drawn.
        if (left >= right || top >= bottom) {
            return;
        }
        // Back to block-local units; e.g. left 0.4, width 3 and column 1 give x0 = 1.2 - 1 = 0.2.
        state.x0 = left * entity.width - entity.column;
        state.x1 = right * entity.width - entity.column;
        state.y0 = top * entity.height - entity.row;
        state.y1 = bottom * entity.height - entity.row;
        // Texture coordinates are interpolated by position inside the mapped rectangle; with a
        // mapping over the whole grid from u 0 to 1, column 1 of 3 gets u 1/3..2/3.
        state.u0 = lerp(m.u0(), m.u1(), (left - m.left()) / (m.right() - m.left()));
        state.u1 = lerp(m.u0(), m.u1(), (right - m.left()) / (m.right() - m.left()));
        state.v0 = lerp(m.v0(), m.v1(), (top - m.top()) / (m.bottom() - m.top()));
        state.v1 = lerp(m.v0(), m.v1(), (bottom - m.top()) / (m.bottom() - m.top()));
        ClientImages.Texture texture = image.texture(entity.image, entity.settings.rgb());
        if (texture == null) {
            return;
        }
        // The 0..1 image coordinates are remapped through the texture's own u and v functions.
        state.u0 = texture.u(state.u0);
        state.u1 = texture.u(state.u1);
        state.v0 = texture.v(state.v0);
        state.v1 = texture.v(state.v1);
        state.texture = texture.id();
        state.emissive = entity.settings.emissive();
        state.opaque = image.opaque();
        // -1 has every bit set, so ARGB white leaves non-emissive textures untinted; emissive ones
        // take the brightness preference's color.
        state.color = state.emissive ? DisplayPreferences.brightness().color() : -1;
        state.face = entity.method_11010().method_11654(DisplayBlock.FACING);
        state.plane = ((DisplayBlock) entity.method_11010().method_26204()).plane();
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    @Override
    public void method_3569(DisplayEntity entity, float partial, class_4587 stack,
            class_4597 buffers, int packedLight, int overlay, class_243 cameraPosition) {
        // Each call allocates its own State and takes the camera position from the client before
        // submitting.
        State s = createRenderState();
        s.lightCoords = packedLight;
        extractRenderState(entity, s, partial, class_310.method_1551()
                .field_1773.method_19418().method_19326());
        submit(s, stack, buffers);
    }

    public void submit(State s, class_4587 stack, class_4597 buffers) {
        if (s.texture == null) {
            return;
        }
        class_2350 r = Surface.right(s.face);
        class_2350 u = Surface.up(s.face);
        float depth = Surface.depth(s.plane);
        // Quad center is the block center pushed along the face normal by Surface.depth.
        float cx = 0.5F + s.face.method_10148() * depth;
        float cy = 0.5F + s.face.method_10164() * depth;
        float cz = 0.5F + s.face.method_10165() * depth;
        // Emissive surfaces ignore world light and use full brightness.
        int light = s.emissive ? 15728880 : s.lightCoords;
        class_4587.class_4665 pose = stack.method_23760();
        class_4588 buffer = buffers.getBuffer(DisplayLayers.layer(s.texture, s.emissive,
                s.opaque));
        // Corners go bottom-left, bottom-right, top-right, top-left; y1 is the bottom because
        // local y grows downward.
        vertex(buffer, pose, s, r, u, cx, cy, cz, s.x0, s.y1, s.u0, s.v1, light);
        vertex(buffer, pose, s, r, u, cx, cy, cz, s.x1, s.y1, s.u1, s.v1, light);
        vertex(buffer, pose, s, r, u, cx, cy, cz, s.x1, s.y0, s.u1, s.v0, light);
        vertex(buffer, pose, s, r, u, cx, cy, cz, s.x0, s.y0, s.u0, s.v0, light);
    }

    private static void vertex(class_4588 b, class_4587.class_4665 pose,
            State s, class_2350 r, class_2350 u, float cx, float cy, float cz, float x, float y,
            float tu, float tv, int light) {
        // Centers the local position and flips y, since the up axis grows upward; e.g. y = 0 gives
        // uy = 0.5, the top edge.
        float rx = x - 0.5F;
        float uy = 0.5F - y;
        // Position is center + right * rx + up * uy, and the normal is the face direction.
        b.method_56824(pose, cx + r.method_10148() * rx + u.method_10148() * uy,
                        cy + r.method_10164() * rx + u.method_10164() * uy,
                        cz + r.method_10165() * rx + u.method_10165() * uy)
                .method_39415(s.color)
                .method_22913(tu, tv)
                .method_22922(class_4608.field_21444)
                .method_60803(light)
                .method_60831(pose, s.face.method_10148(), s.face.method_10164(),
                        s.face.method_10165());
    }
}
