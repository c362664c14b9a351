/*
 * Draws a fixed mesh that each construction reads from the wand/mesh.json resource. The
 * constructor validates every material's vertex list and stores it as a Group with its texture.
 * method_65694 submits one textured batch per group, and method_72175 reports eight box corners
 * built from the file's bounds. Unbaked creates a new renderer, and so triggers a new read, each
 * time method_65698 runs.
 */
package dev.imageblock.display.client;

import com.google.gson.JsonParser;
import com.mojang.serialization.MapCodec;

import dev.imageblock.display.ImageBlockMod;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.class_10515;
import net.minecraft.class_11659;
import net.minecraft.class_12249;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_811;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class WandRenderer implements class_10515<Void> {
	/**
	 * Each vertex holds eight floats, read as position x, y, z, then u, v, then normal x, y, z.
	 */
	private record Group(class_2960 texture, float[][] vertices) {}

	private final List<Group> groups = new ArrayList<>();
	private final Vector3fc[] bounds = new Vector3fc[8];

	private WandRenderer() {
		// A missing resource throws from orElseThrow; read failures become IllegalStateException.
		var resource = class_310.method_1551().method_1478().method_14486(ImageBlockMod.id("wand/mesh.json")).orElseThrow();
		try (var reader = resource.method_43039()) {
			var root = JsonParser.parseReader(reader).getAsJsonObject();
			for (var materialValue : root.getAsJsonArray("materials")) {
				var material = materialValue.getAsJsonObject();
				var source = material.getAsJsonArray("vertices");
				// A list must be non-empty, a multiple of 4 and at most 100,000 entries long, and
				// each vertex must be exactly eight finite numbers, or the whole load fails.
				if (source.isEmpty() || source.size() % 4 != 0 || source.size() > 100_000) throw new IllegalArgumentException("Invalid wand mesh");
				var vertices = new float[source.size()][8];
				for (int vertexIndex = 0; vertexIndex < source.size(); vertexIndex++) {
					var values = source.get(vertexIndex).getAsJsonArray();
					if (values.size() != 8) throw new IllegalArgumentException("Invalid wand vertex");
					for (int component = 0; component < 8; component++) {
						vertices[vertexIndex][component] = values.get(component).getAsFloat();
						if (!Float.isFinite(vertices[vertexIndex][component])) throw new IllegalArgumentException("Nonfinite wand vertex");
					}
				}
				groups.add(new Group(ImageBlockMod.id(material.get("texture").getAsString()), vertices));
			}
			var sourceBounds = root.getAsJsonArray("bounds");
			// Bits 0, 1 and 2 of i choose entry 0 or 1 of bounds for x, y and z respectively.
			// Example: i = 5 (binary 101) takes x and z from entry 1 and y from entry 0.
			for (int i = 0; i < 8; i++) bounds[i] = new Vector3f(
				sourceBounds.get(i & 1).getAsJsonArray().get(0).getAsFloat(),
				sourceBounds.get(i >> 1 & 1).getAsJsonArray().get(1).getAsFloat(),
				sourceBounds.get(i >> 2 & 1).getAsJsonArray().get(2).getAsFloat());
		} catch (IOException exception) {
			throw new IllegalStateException("Wand mesh unavailable", exception);
		}
	}

	@Override
	public Void method_65695(class_1799 stack) {
		// No per-stack data is needed, so the state type is Void.
		return null;
	}

	@Override
	public void method_65694(Void state, class_811 transform, class_4587 matrices, class_11659 commandQueue, int light, int overlay, boolean special, int outlineColor) {
		for (var group : groups) commandQueue.method_73483(matrices, class_12249.method_75990(group.texture), (pose, consumer) -> {
			// Colour is fixed at opaque white; overlay and light come from the caller.
			for (var vertex : group.vertices) consumer.method_56824(pose, vertex[0], vertex[1], vertex[2])
				.method_39415(0xFFFFFFFF).method_22913(vertex[3], vertex[4]).method_22922(overlay).method_60803(light)
				.method_60831(pose, vertex[5], vertex[6], vertex[7]);
		});
	}

	@Override
	public void method_72175(Consumer<Vector3fc> extents) {
		for (var vertex : bounds) extents.accept(vertex);
	}

	public record Unbaked() implements class_10515.class_10516 {
		public static final MapCodec<Unbaked> CODEC = MapCodec.unit(new Unbaked());

		@Override
		public MapCodec<Unbaked> method_65696() {return CODEC;}

		@Override
		public class_10515<Void> method_65698(class_10515.class_11695 baker) {
			return new WandRenderer();
		}
	}
}
