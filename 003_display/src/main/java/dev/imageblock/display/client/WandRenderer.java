/*
 * Renders a fixed mesh, read once from the wand/mesh.json resource when Unbaked builds the
 * renderer. Each entry in its materials array becomes a Group holding a texture id and vertex
 * rows, checked for count and finite values. method_65694 emits every group's vertices into a
 * buffer chosen for that texture, with color -1 and the caller's light and overlay. bounds holds
 * the eight corners of the mesh's declared box, which getExtents copies out.
 */
package dev.imageblock.display.client;

import com.google.gson.JsonParser;
import com.mojang.serialization.MapCodec;

import dev.imageblock.display.ImageBlockMod;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.class_10515;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5599;
import net.minecraft.class_811;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class WandRenderer implements class_10515<Void> {
	private final List<Group> groups = new ArrayList<>();
	private final Vector3fc[] bounds = new Vector3fc[8];

	private WandRenderer() {
		// A missing resource throws at orElseThrow, and read errors become IllegalStateException,
		// so construction fails instead of producing an empty mesh.
		var resource = class_310.method_1551().method_1478()
			.method_14486(ImageBlockMod.id("wand/mesh.json"))
			.orElseThrow();
		try (var reader = resource.method_43039()) {
			var mesh = JsonParser.parseReader(reader).getAsJsonObject();
			for (var value : mesh.getAsJsonArray("materials")) {
				var material = value.getAsJsonObject();
				var source = material.getAsJsonArray("vertices");
				// The vertex count must be a nonzero multiple of 4 and at most 100000, so the list
				// splits evenly into quads.
				if (source.isEmpty() || source.size() % 4 != 0 || source.size() > 100_000) {
					throw new IllegalArgumentException("Invalid wand mesh");
				}
				// Each vertex: position xyz, texture uv, normal xyz
				var vertices = new float[source.size()][8];
				for (var v = 0; v < source.size(); v++) {
					var components = source.get(v).getAsJsonArray();
					if (components.size() != 8) {
						throw new IllegalArgumentException("Invalid wand vertex");
					}
					for (var a = 0; a < 8; a++) {
						vertices[v][a] = components.get(a).getAsFloat();
						if (!Float.isFinite(vertices[v][a])) {
							throw new IllegalArgumentException("Nonfinite wand vertex");
						}
					}
				}
				groups.add(new Group(ImageBlockMod.id(material.get("texture").getAsString()), vertices));
			}
			// Corners of the box spanned by the minimum and maximum bound
			var extent = mesh.getAsJsonArray("bounds");
			for (var i = 0; i < 8; i++) {
				// Bits 0, 1 and 2 of i pick the first or second bounds entry for x, y and z. For
				// example, i = 5 takes x and z from entry 1 and y from entry 0.
				bounds[i] = new Vector3f(
					extent.get(i & 1).getAsJsonArray().get(0).getAsFloat(),
					extent.get(i >> 1 & 1).getAsJsonArray().get(1).getAsFloat(),
					extent.get(i >> 2 & 1).getAsJsonArray().get(2).getAsFloat());
			}
		} catch (IOException e) {
			throw new IllegalStateException("Wand mesh unavailable", e);
		}
	}

	@Override
	public Void method_65695(class_1799 stack) {
		return null;
	}

	@Override
	public void method_65694(
		Void argument,
		class_811 context,
		class_4587 poses,
		class_4597 buffers,
		int light,
		int overlay,
		boolean shiny
	) {
		for (var group : groups) {
			var pose = poses.method_23760();
			var vertices = buffers.getBuffer(class_1921.method_23576(group.texture));
			for (var v : group.vertices) {
				vertices.method_56824(pose, v[0], v[1], v[2])
					.method_39415(-1)
					.method_22913(v[3], v[4])
					.method_22922(overlay)
					.method_60803(light)
					.method_60831(pose, v[5], v[6], v[7]);
			}
		}
	}

	public void getExtents(Set<Vector3f> output) {
		for (var vertex : bounds) {
			// Adds a copy of each corner, so changes to the output set's vectors leave the stored
			// bounds untouched.
			output.add(new Vector3f(vertex));
		}
	}

	public record Unbaked() implements class_10515.class_10516 {
		public static final MapCodec<Unbaked> CODEC = MapCodec.unit(new Unbaked());

		public MapCodec<Unbaked> method_65696() {
			return CODEC;
		}

		public class_10515<Void> method_65698(class_5599 entityModels) {
			return new WandRenderer();
		}
	}

	private record Group(class_2960 texture, float[][] vertices) {
	}
}
