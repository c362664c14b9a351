/*
 * Draws one textured quad per display block, showing the slice of an image that falls on this
 * block's cell in a grid of width by height blocks. extractRenderState works out the cell-local
 * rectangle and texture coordinates from the entity and stores them in State, and submit builds
 * the quad from that State alone. A null texture in State means nothing is drawn, and shouldRender
 * skips blocks seen from behind their face or outside the cull frustum.
 */
package dev.imageblock.display.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.imageblock.display.DisplayBlock;
import dev.imageblock.display.DisplayEntity;
import dev.imageblock.display.ImageSettings;
import dev.imageblock.display.Surface;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class DisplayRenderer implements BlockEntityRenderer<DisplayEntity, DisplayRenderer.State> {
	public static final class State extends BlockEntityRenderState {
		Identifier texture;
		Direction face;
		boolean plane, emissive, opaque;
		int color;
		float x0, y0, x1, y1, u0, v0, u1, v1;
	}

	@Override
	public State createRenderState() {
		return new State();
	}

	@Override
	public boolean shouldRenderOffScreen() {
		return true;
	}

	@Override
	public boolean shouldRender(DisplayEntity entity, Vec3 camera) {
		Direction face = entity.getBlockState().getValue(DisplayBlock.FACING);
		float depth = Surface.depth(((DisplayBlock) entity.getBlockState().getBlock()).plane());
		// The test point is the block centre moved along the facing by the surface depth, so the
		// side test uses the displayed surface rather than the block centre.
		Vec3 center = Vec3.atCenterOf(entity.getBlockPos()).add(face.getStepX() * depth, face.getStepY() * depth, face.getStepZ() * depth);
		Vec3 view = camera.subtract(center);
		Frustum frustum = Minecraft.getInstance().gameRenderer.mainCamera().getCullFrustum();
		// A positive dot product of the camera offset with the facing means the camera is in
		// front; with no cull frustum only this side test applies.
		return view.x * face.getStepX() + view.y * face.getStepY() + view.z * face.getStepZ() > 0
				&& (frustum == null || frustum.isVisible(new AABB(entity.getBlockPos()).inflate(1.0 / 64.0)));
	}

	@Override
	public void extractRenderState(DisplayEntity entity, State state, float partial, Vec3 camera, ModelFeatureRenderer.CrumblingOverlay breaking) {
		BlockEntityRenderer.super.extractRenderState(entity, state, partial, camera, breaking);
		// Cleared first so every early return below leaves nothing to draw.
		state.texture = null;
		if (entity.image.isEmpty()) return;
		var image = ClientImages.get(entity.image);
		// An image that is not loaded yet is requested, and the block draws nothing this time.
		if (image == null) { ClientImages.request(entity.getBlockPos(), entity.image); return; }
		ImageSettings.Mapping mapping = entity.settings.mapping(image.pixels.getWidth(), image.pixels.getHeight(), entity.width, entity.height);
		// The cell's span is intersected with the image's mapped area: for width 3 and column 1
		// the cell covers 1/3 to 2/3, and a mapping left of 0.5 gives left 0.5.
		float left = Math.max(entity.column / (float) entity.width, mapping.left());
		float right = Math.min((entity.column + 1) / (float) entity.width, mapping.right());
		float top = Math.max(entity.row / (float) entity.height, mapping.top());
		float bottom = Math.min((entity.row + 1) / (float) entity.height, mapping.bottom());
		// No overlap leaves this cell blank, which also means the divisions below never meet a
		// zero-width mapping, since the overlap lies inside it.
		if (left >= right || top >= bottom) return;
		// Scaling by the grid size and subtracting the cell index gives cell-local units: left 0.5
		// with width 3 and column 1 gives x0 = 0.5.
		state.x0 = left * entity.width - entity.column;
		state.x1 = right * entity.width - entity.column;
		state.y0 = top * entity.height - entity.row;
		state.y1 = bottom * entity.height - entity.row;
		// Texture coordinates follow the overlap's fraction of the mapped area, so a cell covering
		// part of the image samples only that part.
		state.u0 = lerp(mapping.u0(), mapping.u1(), (left - mapping.left()) / (mapping.right() - mapping.left()));
		state.u1 = lerp(mapping.u0(), mapping.u1(), (right - mapping.left()) / (mapping.right() - mapping.left()));
		state.v0 = lerp(mapping.v0(), mapping.v1(), (top - mapping.top()) / (mapping.bottom() - mapping.top()));
		state.v1 = lerp(mapping.v0(), mapping.v1(), (bottom - mapping.top()) / (mapping.bottom() - mapping.top()));
		var texture = image.texture(entity.image, entity.settings.rgb());
		if (texture == null) return;
		// These calls turn the image-relative coordinates into coordinates within the returned
		// texture.
		state.u0 = texture.u(state.u0); state.u1 = texture.u(state.u1);
		state.v0 = texture.v(state.v0); state.v1 = texture.v(state.v1);
		state.texture = texture.id();
		state.emissive = entity.settings.emissive();
		state.opaque = image.opaque();
		state.color = state.emissive ? DisplayPreferences.brightness().color() : 0xFFFFFFFF;
		state.face = entity.getBlockState().getValue(DisplayBlock.FACING);
		state.plane = ((DisplayBlock) entity.getBlockState().getBlock()).plane();
	}

	private static float lerp(float a, float b, float t) {
		return a + (b - a) * t;
	}

	@Override
	public void submit(State s, PoseStack stack, SubmitNodeCollector collector, CameraRenderState camera) {
		if (s.texture == null) return;
		Direction r = Surface.right(s.face), u = Surface.up(s.face);
		float depth = Surface.depth(s.plane);
		float cx = 0.5f + s.face.getStepX() * depth, cy = 0.5f + s.face.getStepY() * depth, cz = 0.5f + s.face.getStepZ() * depth;
		// Emissive quads use full block and sky light, so world lighting does not darken them.
		int light = s.emissive ? 0x00F000F0 : s.lightCoords;
		collector.submitCustomGeometry(stack, DisplayLayers.layer(s.texture, s.emissive, s.opaque), (pose, buffer) -> {
			// Corners go bottom-left, bottom-right, top-right, top-left, and each corner's texture
			// coordinates match its position.
			vertex(buffer, pose, s, r, u, cx, cy, cz, s.x0, s.y1, s.u0, s.v1, light);
			vertex(buffer, pose, s, r, u, cx, cy, cz, s.x1, s.y1, s.u1, s.v1, light);
			vertex(buffer, pose, s, r, u, cx, cy, cz, s.x1, s.y0, s.u1, s.v0, light);
			vertex(buffer, pose, s, r, u, cx, cy, cz, s.x0, s.y0, s.u0, s.v0, light);
		});
	}

	private static void vertex(VertexConsumer b, PoseStack.Pose pose, State s, Direction r, Direction u, float cx, float cy, float cz, float x, float y, float tu, float tv, int light) {
		// rx centres x on the surface, and uy flips y because cell y grows downward while the up
		// axis points up; x 0 and y 1 give rx -0.5 and uy -0.5, the bottom-left corner.
		float rx = x - 0.5f, uy = 0.5f - y;
		b.addVertex(pose, cx + r.getStepX() * rx + u.getStepX() * uy, cy + r.getStepY() * rx + u.getStepY() * uy, cz + r.getStepZ() * rx + u.getStepZ() * uy)
				.setColor(s.color).setUv(tu, tv).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
				.setNormal(pose, s.face.getStepX(), s.face.getStepY(), s.face.getStepZ());
	}
}
