/*
 * Draws the item by passing each render call to a WandRenderer that is built on first use and kept
 * in a field; a resource reload clears that field, so the next render builds a new one.
 */
package dev.imageblock.display.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public final class WandItemRenderer extends BlockEntityWithoutLevelRenderer {
  private WandRenderer wand;

  public WandItemRenderer() {
    super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
  }

  @Override
  public void renderByItem(ItemStack item, ItemDisplayContext context, PoseStack poses, MultiBufferSource buffers, int light, int overlay) {
    // Built here rather than in the constructor, so the field is refilled on the next draw after a
    // reload clears it.
    if (wand == null) {
      wand = new WandRenderer();
    }
    // The stack's foil flag is passed through so the wand renderer can draw the glint.
    wand.render(null, context, poses, buffers, light, overlay, item.hasFoil());
  }

  // Drop the cached renderer so it is rebuilt with the reloaded resources on next use.
  public void onResourceManagerReload(ResourceManager resources) {
    wand = null;
  }
}
