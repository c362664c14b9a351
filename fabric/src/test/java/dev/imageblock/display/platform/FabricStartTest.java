/*
 * Starts the Fabric client through KnotClient in a temporary game folder, then checks the
 * launcher's log and the game's registries to see that the mod came up. The log must name both the
 * main and the client entrypoint classes. The cube, plane, items, wand, block entity type and
 * creative tab must sit under the mod's ids. The payload types need handlers on the sides that
 * receive them, and the block entity renderer, the wand's special model and the HUD element must
 * be registered. Everything is checked in one test, because every assertion depends on the launch
 * at its start.
 */
package dev.imageblock.display.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.imageblock.display.ImageBlockMod;
import dev.imageblock.display.SelectionFeedback;
import dev.imageblock.display.Wire;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.loader.impl.launch.knot.KnotClient;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.special.SpecialModelRenderers;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.session.Network;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 1: the Fabric launcher starts the mod from fabric.mod.json and its content is registered. */
class FabricStartTest {
  @Test
  void launcherRegistersTheModsContent(@TempDir Path gameDir) throws Exception {
    var out = new ByteArrayOutputStream();
    // The launcher writes its log into the byte buffer; with auto-flush on, each println reaches
    // the buffer before the log is read.
    KnotClient.launch(gameDir, false, new PrintStream(out, true));
    assertTrue(out.toString().contains("main entrypoint " + FabricEntry.class.getName()));
    assertTrue(out.toString().contains("client entrypoint " + FabricClientEntry.class.getName()));

    // orElseThrow fails the test if nothing is registered under the id, before assertEquals checks
    // that it is the mod's own object.
    assertEquals(ImageBlockMod.CUBE, BuiltInRegistries.BLOCK.getOptional(ImageBlockMod.id("display_cube")).orElseThrow());
    assertEquals(ImageBlockMod.PLANE, BuiltInRegistries.BLOCK.getOptional(ImageBlockMod.id("display_plane")).orElseThrow());
    assertEquals(ImageBlockMod.CUBE.asItem(), BuiltInRegistries.ITEM.getOptional(ImageBlockMod.id("display_cube")).orElseThrow());
    assertEquals(ImageBlockMod.PLANE.asItem(), BuiltInRegistries.ITEM.getOptional(ImageBlockMod.id("display_plane")).orElseThrow());
    assertEquals(ImageBlockMod.WAND, BuiltInRegistries.ITEM.getOptional(ImageBlockMod.id("image_wand")).orElseThrow());
    assertEquals(ImageBlockMod.DISPLAY_ENTITY, BuiltInRegistries.BLOCK_ENTITY_TYPE.getOptional(ImageBlockMod.id("display")).orElseThrow());
    assertEquals("Image Block", BuiltInRegistries.CREATIVE_MODE_TAB.getOptional(ImageBlockMod.id("imageblock")).orElseThrow()
        .getDisplayName().getString());

    // Wire needs a handler on both sides, while SelectionFeedback is only checked on the client.
    assertTrue(Network.serverHandles(Wire.TYPE.id()));
    assertTrue(Network.clientHandles(Wire.TYPE.id()));
    assertTrue(Network.clientHandles(SelectionFeedback.TYPE.id()));
    // The payload id is pinned as literal text, so renaming SelectionFeedback's type fails here
    // even if the handlers still match.
    assertEquals(Identifier.parse("imageblock:selection"), SelectionFeedback.TYPE.id());
    assertTrue(BlockEntityRenderers.has(ImageBlockMod.DISPLAY_ENTITY));
    assertNotNull(SpecialModelRenderers.ID_MAPPER.get(ImageBlockMod.id("wand")));
    assertTrue(HudElementRegistry.elements().containsKey(ImageBlockMod.id("wand_selection")));
  }
}
