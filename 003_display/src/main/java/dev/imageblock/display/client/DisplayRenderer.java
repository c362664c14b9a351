/*
 * Draws one textured quad per display block, showing the part of the display's image that falls on
 * that block. method_3569 builds a fresh State and lets extractRenderState fill it from the
 * entity. Extraction clips the image mapping to this block and converts it to texture coordinates.
 * submit then emits four vertices around the face center. A null State.texture means draw nothing,
 * so each early return in extraction leaves it null. method_33892 separately culls the block
 * unless the camera is in front of the face.
 */
package dev.imageblock.display.client;

import dev.imageblock.display.DisplayBlock;
import dev.imageblock.display.DisplayEntity;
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
	 * Per-block draw data. x and y are block-local in 0..1, with y growing downward, and u and v
	 * are texture coordinates. lightCoords must be set by the caller before submit.
	 */
	public static final class State {
		public int lightCoords;
		class_2960 texture;
		class_2350 face;
		boolean plane;
		boolean emissive;
		boolean opaque;
		int color;
		float x0;
		float y0;
		float x1;
		float y1;
		float u0;
		float v0;
		float u1;
		float v1;
	}

	public State createRenderState() {
		return new State();
	}

	@Override
	public boolean method_3563(DisplayEntity entity) {
		return true;
	}

	@Override
	public boolean method_33892(DisplayEntity entity, class_243 camera) {
		var face = entity.method_11010().method_11654(DisplayBlock.FACING);
		var depth = Surface.depth(((DisplayBlock) entity.method_11010().method_26204()).plane());
		// Block center pushed out along the face's three components by the surface depth, the same
		// point submit builds its quad around.
		var center = class_243.method_24953(entity.method_11016())
			.method_1031(face.method_10148() * depth, face.method_10164() * depth, face.method_10165() * depth);
		// A camera lying exactly in the face plane gives zero and is culled too.
		var delta = camera.method_1020(center);
		// Only render while the camera is in front of the display face
		return delta.field_1352 * face.method_10148()
			+ delta.field_1351 * face.method_10164()
			+ delta.field_1350 * face.method_10165()
			> 0;
	}

	public void extractRenderState(
		DisplayEntity entity,
		State state,
		float partialTickPercent,
		class_243 camera
	) {
		// Cleared first so that every return below leaves nothing to draw.
		state.texture = null;
		if (entity.image.isEmpty()) {
			return;
		}

		var image = ClientImages.get(entity.image);
		if (image == null) {
			// The image is requested and the block stays blank until a later frame finds it
			// loaded.
			ClientImages.request(entity.method_11016(), entity.image);
			return;
		}

		var mapping = entity.settings.mapping(
			image.pixels.getWidth(),
			image.pixels.getHeight(),
			entity.width,
			entity.height
		);
		// Clip the image area to the part covered by this block of the display
		var left = Math.max(entity.column / (float) entity.width, mapping.left());
		var right = Math.min((entity.column + 1) / (float) entity.width, mapping.right());
		var top = Math.max(entity.row / (float) entity.height, mapping.top());
		var bottom = Math.min((entity.row + 1) / (float) entity.height, mapping.bottom());
		// Example: with width 3 and mapping left 0.1, right 0.9, column 1 gives left 1/3 and right
		// 2/3, while column 0 gives left 0.1 and right 1/3. An empty range means the image does
		// not reach this block.
		if (left >= right || top >= bottom) {
			return;
		}
		// Converts display fractions back to this block's 0..1 range: for column 0 above, x0 = 0.1
		// * 3 - 0 = 0.3 and x1 = 1.
		state.x0 = left * entity.width - entity.column;
		state.x1 = right * entity.width - entity.column;
		state.y0 = top * entity.height - entity.row;
		state.y1 = bottom * entity.height - entity.row;
		// Places each clipped edge within the mapped u range by its share of the mapping, e.g.
		// (1/3 - 0.1) / 0.8 ≈ 0.29 for column 1. The check above ensures the mapping's right
		// exceeds its left here, so the divisor is never zero.
		state.u0 = lerp(mapping.u0(), mapping.u1(), (left - mapping.left()) / (mapping.right() - mapping.left()));
		state.u1 = lerp(mapping.u0(), mapping.u1(), (right - mapping.left()) / (mapping.right() - mapping.left()));
		state.v0 = lerp(mapping.v0(), mapping.v1(), (top - mapping.top()) / (mapping.bottom() - mapping.top()));
		state.v1 = lerp(mapping.v0(), mapping.v1(), (bottom - mapping.top()) / (mapping.bottom() - mapping.top()));

		var texture = image.texture(entity.image, entity.settings.rgb());
		if (texture == null) {
			return;
		}
		// Only after clipping are the image-relative coordinates converted through the texture's
		// own u and v mapping.
		state.u0 = texture.u(state.u0);
		state.u1 = texture.u(state.u1);
		state.v0 = texture.v(state.v0);
		state.v1 = texture.v(state.v1);
		state.texture = texture.id();
		state.emissive = entity.settings.emissive();
		state.opaque = image.opaque();
		// Emissive displays take their tint from the brightness preference; the others use -1.
		state.color = state.emissive ? DisplayPreferences.brightness().color() : -1;
		state.face = entity.method_11010().method_11654(DisplayBlock.FACING);
		state.plane = ((DisplayBlock) entity.method_11010().method_26204()).plane();
	}

	private static float lerp(float min, float max, float alpha) {
		return min + (max - min) * alpha;
	}

	@Override
	public void method_3569(
		DisplayEntity entity,
		float partialTickPercent,
		class_4587 stack,
		class_4597 buffers,
		int packedLight,
		int overlay,
		class_243 cameraPosition
	) {
		var state = createRenderState();
		state.lightCoords = packedLight;
		extractRenderState(entity, state, partialTickPercent,
			class_310.method_1551().field_1773.method_19418().method_19326());
		submit(state, stack, buffers);
	}

	public void submit(State render, class_4587 stack, class_4597 buffers) {
		if (render.texture == null) {
			return;
		}
		var right = Surface.right(render.face);
		var up = Surface.up(render.face);
		var depth = Surface.depth(render.plane);
		var centerX = 0.5F + render.face.method_10148() * depth;
		var centerY = 0.5F + render.face.method_10164() * depth;
		var centerZ = 0.5F + render.face.method_10165() * depth;
		// Emissive displays ignore the passed light and use a fixed packed value.
		var light = render.emissive ? 15728880 : render.lightCoords;
		var pose = stack.method_23760();
		var vertices = buffers.getBuffer(DisplayLayers.layer(render.texture, render.emissive, render.opaque));
		// Corners go bottom left, bottom right, top right, top left, since y1 is the lower edge.
		vertex(vertices, pose, render, right, up, centerX, centerY, centerZ, render.x0, render.y1, render.u0, render.v1, light);
		vertex(vertices, pose, render, right, up, centerX, centerY, centerZ, render.x1, render.y1, render.u1, render.v1, light);
		vertex(vertices, pose, render, right, up, centerX, centerY, centerZ, render.x1, render.y0, render.u1, render.v0, light);
		vertex(vertices, pose, render, right, up, centerX, centerY, centerZ, render.x0, render.y0, render.u0, render.v0, light);
	}

	private static void vertex(
		class_4588 vertices,
		class_4587.class_4665 pose,
		State render,
		class_2350 right,
		class_2350 up,
		float centerX,
		float centerY,
		float centerZ,
		float x,
		float y,
		float u,
		float v,
		int light
	) {
		// Recenters the corner on the block and flips y so that y 0 lands on the up side, then
		// spreads it along the right and up axes from the face center.
		var localX = x - 0.5F;
		var localY = 0.5F - y;
		vertices.method_56824(pose,
			centerX + right.method_10148() * localX + up.method_10148() * localY,
			centerY + right.method_10164() * localX + up.method_10164() * localY,
			centerZ + right.method_10165() * localX + up.method_10165() * localY)
			.method_39415(render.color)
			.method_22913(u, v)
			.method_22922(class_4608.field_21444)
			.method_60803(light)
			.method_60831(pose, render.face.method_10148(), render.face.method_10164(), render.face.method_10165());
	}

}
