/*
 * Turns each DisplayEntity into one textured quad showing its tile's share of a multi-block image.
 * method_74331 copies the tile position, the clipped image placement and the texture into a State,
 * and leaves texture null when nothing should be drawn. method_3569 then reads only that State to
 * submit four vertices. Culling and drawing both push the quad off the block centre along the
 * facing by Surface.depth, so they test the same plane.
 */
package dev.imageblock.display.client;

import dev.imageblock.display.DisplayBlock;
import dev.imageblock.display.DisplayEntity;
import dev.imageblock.display.Surface;

import net.minecraft.class_11659;
import net.minecraft.class_11683;
import net.minecraft.class_11954;
import net.minecraft.class_12075;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;
import net.minecraft.class_827;

public final class DisplayRenderer implements class_827<DisplayEntity, DisplayRenderer.State> {
	/**
	 * x0..y1 are tile-local positions from 0 to 1, with y growing downward; u0..v1 are the
	 * matching texture coordinates.
	 */
	public static final class State extends class_11954 {
		class_2960 texture;
		class_2350 face;
		boolean plane;
		boolean emissive;
		boolean opaque;
		int color;
		float x0, y0, x1, y1;
		float u0, v0, u1, v1;
	}

	@Override
	public State method_74335() {return new State();}

	@Override
	public boolean method_3563() {return true;}

	/**
	 * True only when the camera is strictly in front of the face: its offset from the shifted
	 * centre, dotted with the facing vector, must be positive, so a camera lying in the plane
	 * gives false.
	 */
	@Override
	public boolean method_33892(DisplayEntity entity, class_243 camera) {
		var facing = entity.method_11010().method_11654(DisplayBlock.FACING);
		float depth = Surface.depth(((DisplayBlock)entity.method_11010().method_26204()).plane());
		var center = class_243.method_24953(entity.method_11016())
			.method_1031(facing.method_10148() * depth, facing.method_10164() * depth, facing.method_10165() * depth);
		var delta = camera.method_1020(center);
		return delta.field_1352 * facing.method_10148() + delta.field_1351 * facing.method_10164() + delta.field_1350 * facing.method_10165() > 0.0;
	}

	@Override
	public void method_74331(DisplayEntity entity, State state, float tickDelta, class_243 cameraPos, class_11683.class_11792 crumbling) {
		class_827.super.method_74331(entity, state, tickDelta, cameraPos, crumbling);
		// Cleared after the inherited fill so that every early return below leaves a state that
		// draws nothing.
		state.texture = null;
		if (entity.image.isEmpty()) return;
		var image = ClientImages.get(entity.image);
		if (image == null) {
			ClientImages.request(entity.method_11016(), entity.image);
			return;
		}
		var mapping = entity.settings.mapping(image.pixels.getWidth(), image.pixels.getHeight(), entity.width, entity.height);
		// Clips the tile's slice of the wall to the mapped image area. Example: width 4 and column
		// 1 span 0.25 to 0.5; with mapping left 0.3 and right 0.9 this gives left 0.3 and right
		// 0.5, hence x0 = 0.2 and x1 = 1.0.
		float left = Math.max(entity.column / (float)entity.width, mapping.left());
		float right = Math.min((entity.column + 1) / (float)entity.width, mapping.right());
		float top = Math.max(entity.row / (float)entity.height, mapping.top());
		float bottom = Math.min((entity.row + 1) / (float)entity.height, mapping.bottom());
		// Tiles outside the image stop here. Equal mapping edges always fail this test, so the
		// divisions below never see a zero span.
		if (left >= right || top >= bottom) return;
		state.x0 = left * entity.width - entity.column;
		state.x1 = right * entity.width - entity.column;
		state.y0 = top * entity.height - entity.row;
		state.y1 = bottom * entity.height - entity.row;
		// Continuing the example, (0.5 - 0.3) / 0.6 = 1/3 puts u1 a third of the way from
		// mapping.u0 to mapping.u1.
		state.u0 = lerp(mapping.u0(), mapping.u1(), (left - mapping.left()) / (mapping.right() - mapping.left()));
		state.u1 = lerp(mapping.u0(), mapping.u1(), (right - mapping.left()) / (mapping.right() - mapping.left()));
		state.v0 = lerp(mapping.v0(), mapping.v1(), (top - mapping.top()) / (mapping.bottom() - mapping.top()));
		state.v1 = lerp(mapping.v0(), mapping.v1(), (bottom - mapping.top()) / (mapping.bottom() - mapping.top()));
		var texture = image.texture(entity.image, entity.settings.rgb());
		if (texture == null) return;
		state.u0 = texture.u(state.u0);
		state.u1 = texture.u(state.u1);
		state.v0 = texture.v(state.v0);
		state.v1 = texture.v(state.v1);
		state.texture = texture.id();
		state.emissive = entity.settings.emissive();
		state.opaque = image.opaque();
		// -1 sets every bit, opaque white, which leaves texture colours unchanged; emissive quads
		// take the brightness preference colour instead.
		state.color = state.emissive ? DisplayPreferences.brightness().color() : -1;
		state.face = entity.method_11010().method_11654(DisplayBlock.FACING);
		state.plane = ((DisplayBlock)entity.method_11010().method_26204()).plane();
	}

	private static float lerp(float from, float to, float value) {
		return from + (to - from) * value;
	}

	@Override
	public void method_3569(State state, class_4587 matrices, class_11659 commandQueue, class_12075 collector) {
		if (state.texture == null) return;
		var right = Surface.right(state.face);
		var up = Surface.up(state.face);
		float depth = Surface.depth(state.plane);
		float cx = 0.5F + state.face.method_10148() * depth;
		float cy = 0.5F + state.face.method_10164() * depth;
		float cz = 0.5F + state.face.method_10165() * depth;
		// Emissive quads use a fixed light value in place of the sampled field_62676.
		int light = state.emissive ? 15728880 : state.field_62676;
		commandQueue.method_73483(matrices, DisplayLayers.layer(state.texture, state.emissive, state.opaque), (pose, consumer) -> {
			vertex(consumer, pose, state, right, up, cx, cy, cz, state.x0, state.y1, state.u0, state.v1, light);
			vertex(consumer, pose, state, right, up, cx, cy, cz, state.x1, state.y1, state.u1, state.v1, light);
			vertex(consumer, pose, state, right, up, cx, cy, cz, state.x1, state.y0, state.u1, state.v0, light);
			vertex(consumer, pose, state, right, up, cx, cy, cz, state.x0, state.y0, state.u0, state.v0, light);
		});
	}

	private static void vertex(class_4588 consumer, class_4587.class_4665 pose, State state, class_2350 right, class_2350 up,
	                           float cx, float cy, float cz, float x, float y, float u, float v, int light) {
		// dx and dy centre the point and flip tile y, which grows downward, onto the up axis, so
		// (0, 0) lands at centre - right/2 + up/2.
		float dx = x - 0.5F, dy = 0.5F - y;
		consumer.method_56824(pose, cx + right.method_10148() * dx + up.method_10148() * dy,
				cy + right.method_10164() * dx + up.method_10164() * dy,
				cz + right.method_10165() * dx + up.method_10165() * dy)
			.method_39415(state.color).method_22913(u, v).method_22922(class_4608.field_21444).method_60803(light)
			.method_60831(pose, state.face.method_10148(), state.face.method_10164(), state.face.method_10165());
	}
}
