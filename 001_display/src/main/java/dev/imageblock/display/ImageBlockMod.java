/*
 * Creates and registers the mod's content through LoaderBridge and keeps the results in static
 * fields, which stay null until their method runs. registerEntity builds the block entity type
 * from CUBE and PLANE, and registerItems uses them too, so registerBlocks must run first. All ids
 * share the imageblock namespace through id. initialize hands content registration to
 * LoaderBridge, then registers Wire and the server events.
 */
package dev.imageblock.display;

import dev.imageblock.display.platform.LoaderBridge;

import net.fabricmc.fabric.api.object.builder.v1.block.entity.FabricBlockEntityTypeBuilder;
import net.minecraft.class_1269;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1838;
import net.minecraft.class_2248;
import net.minecraft.class_2561;
import net.minecraft.class_2591;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_4970;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

/** Registers the mod's blocks, block entity, items and creative tab. */
public final class ImageBlockMod {
	public static DisplayBlock CUBE;
	public static DisplayBlock PLANE;
	public static class_2591<DisplayEntity> DISPLAY_ENTITY;
	public static class_1792 WAND;

	public static void registerBlocks() {
		CUBE = block("display_cube", false);
		PLANE = block("display_plane", true);
	}

	public static void registerEntity() {
		DISPLAY_ENTITY = LoaderBridge.register(class_7923.field_41181,
				id("display"), FabricBlockEntityTypeBuilder.create(DisplayEntity::new,
						CUBE, PLANE).build());
	}

	public static void registerItems() {
		blockItem("display_cube", CUBE);
		blockItem("display_plane", PLANE);
		WAND = LoaderBridge.register(class_7923.field_41178, id("image_wand"), new class_1792(
				new class_1792.class_1793().method_63686(class_5321.method_29179(class_7924.field_41197, id("image_wand"))).method_7889(1)) {
			@Override
			public class_1269 method_7884(class_1838 context) {
				// The wand acts only on DisplayEntity tiles, and other targets get field_5811. The
				// server calls run only for a class_3222 user: with method_5715 true it picks a
				// corner, otherwise it opens the display. Display targets return field_5812 either
				// way.
				if (!(context.method_8045().method_8321(context.method_8037()) instanceof DisplayEntity))
					return class_1269.field_5811;
				if (context.method_8036() instanceof class_3222 player) {
					if (player.method_5715()) DisplayServer.selectCorner(player, context.method_8037());
					else DisplayServer.open(player, context.method_8037());
				}
				return class_1269.field_5812;
			}
		});
	}

	public static class_2960 id(String path) {
		return class_2960.method_60655("imageblock", path);
	}

	/**
	 * Both display blocks share these properties except the plane flag; the last lambda maps the
	 * EMISSIVE property to 15 or 0.
	 */
	private static DisplayBlock block(String name, boolean plane) {
		class_5321<class_2248> key = class_5321.method_29179(class_7924.field_41254, id(name));
		return LoaderBridge.register(class_7923.field_41175, key, new DisplayBlock(plane,
				class_4970.class_2251.method_9637().method_63500(key).method_9632(1.5F).method_22488()
						.method_9631(state -> state.method_11654(DisplayBlock.EMISSIVE) ? 15 : 0)));
	}

	private static void blockItem(String name, DisplayBlock block) {
		LoaderBridge.register(class_7923.field_41178, id(name), new class_1747(block,
				new class_1792.class_1793().method_63686(class_5321.method_29179(class_7924.field_41197, id(name))).method_63685()));
	}

	public static void initialize() {
		LoaderBridge.registerContent();
		Wire.register();
		DisplayServer.register();
	}

	public static void registerCreativeTab() {
		// The tab's icon is the wand, and it lists the wand and then the two blocks.
		LoaderBridge.register(class_7923.field_44687, id("imageblock"),
				LoaderBridge.creativeTab().method_47321(class_2561.method_43471("itemGroup.imageblock"))
						.method_47320(() -> new class_1799(WAND)).method_47317((parameters, output) -> {
							output.method_45421(WAND);
							output.method_45421(CUBE);
							output.method_45421(PLANE);
						}).method_47324());
	}
}
