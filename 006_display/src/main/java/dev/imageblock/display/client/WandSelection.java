/*
 * Keeps the client-side state of the wand's display-rectangle selection and turns it into world
 * outlines and a HUD hint. receive stores the latest SelectionFeedback together with the dimension
 * it arrived in. extract combines that state with the held items and the block under the crosshair
 * into an immutable View and publishes it through the volatile field. drawGizmos and hud only read
 * that snapshot, so they draw whatever the last extract produced, and reset clears the selection,
 * its dimension and the published view.
 */
package dev.imageblock.display.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.imageblock.display.DisplayBlock;
import dev.imageblock.display.DisplayBounds;
import dev.imageblock.display.DisplayEntity;
import dev.imageblock.display.ImageBlockMod;
import dev.imageblock.display.SelectionFeedback;
import dev.imageblock.display.Surface;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class WandSelection {
    /**
     * Packed ARGB with full alpha: FIRST marks the first corner, VALID and INVALID the previewed
     * rectangle, SAVED a saved or hovered display.
     */
    public static final int FIRST = 0xFF56DDFF;
    public static final int VALID = 0xFFFFCD57;
    public static final int SAVED = 0xFF62EFA5;
    public static final int INVALID = 0xFFFF6677;

    public record Outline(DisplayBounds bounds, boolean plane, int color) {
    }

    public record View(SelectionFeedback.Stage stage, String text, List<Outline> outlines) {
        public View {
            // The copy makes each View's outline list unmodifiable and detached from the list
            // extract was building, so a published snapshot cannot change under its readers.
            outlines = List.copyOf(outlines);
        }
    }

    private static final View EMPTY = new View(SelectionFeedback.Stage.CLEAR, "", List.of());
    private static SelectionFeedback selection;
    private static ResourceKey<Level> dimension;
    /**
     * drawGizmos and hud each read this field once into a local, so one call works on a single
     * consistent View even if extract publishes a new one meanwhile.
     */
    private static volatile View view = EMPTY;

    public static View view() {
        return view;
    }

    public static void receive(SelectionFeedback feedback) {
        Minecraft client = Minecraft.getInstance();
        // A CLEAR stage is stored as null, so later code only needs a null test to know nothing is
        // selected.
        selection = feedback.stage() == SelectionFeedback.Stage.CLEAR ? null : feedback;
        // The dimension is remembered so extract can drop a selection made in another dimension.
        dimension = client.level == null ? null : client.level.dimension();
    }

    public static void reset() {
        selection = null;
        dimension = null;
        view = EMPTY;
    }

    public static void drawGizmos(LevelRenderer renderer) {
        View snapshot = view;
        if (snapshot.outlines().isEmpty()) {
            return;
        }
        for (Outline outline : snapshot.outlines()) {
            draw(outline);
        }
    }

    public static void hud(GuiGraphics graphics) {
        View snapshot = view;
        if (snapshot.text().isEmpty()) {
            return;
        }
        Minecraft client = Minecraft.getInstance();
        List<FormattedCharSequence> lines = client.font.split(
                Component.literal(snapshot.text()), Math.max(80, Math.min(260, graphics.guiWidth() - 32)));
        int width = lines.stream().mapToInt(client.font::width).max().orElse(0);
        int x = 16;
        int y = 36;
        // Each wrapped line takes 10 pixels; the panel adds 8 pixels on each side and reaches from
        // 7 above the text to 5 below it.
        ImageEditor.round(graphics, x - 8, y - 7, width + 16, lines.size() * 10 + 12, 4, 0xCF17202B);
        // The accent bar takes the last outline's color, which is the preview's VALID or INVALID
        // when one exists; every View with text that extract builds has at least one outline, so
        // getLast has an element.
        graphics.fill(x - 8, y - 3, x - 6, y + lines.size() * 10 + 1,
                snapshot.outlines().getLast().color());
        for (int line = 0; line < lines.size(); line++) {
            graphics.drawString(client.font, lines.get(line), x, y + line * 10, 0xFFFFFFFF, false);
        }
    }

    public static void extract() {
        Minecraft client = Minecraft.getInstance();
        // Leaving the world or changing dimension discards the stored selection first, so old
        // coordinates are never checked against a different level.
        if (client.level == null || dimension != null && dimension != client.level.dimension()) {
            reset();
        }
        // When hidden, only the view is emptied; the selection stays and shows again once the wand
        // is held.
        if (client.level == null || client.player == null || client.screen != null
                || client.options.hideGui
                || !(client.player.getMainHandItem().is(ImageBlockMod.WAND)
                || client.player.getOffhandItem().is(ImageBlockMod.WAND))) {
            view = EMPTY;
            return;
        }

        // Only a targeted block holding a DisplayEntity counts as hovered; anything else leaves
        // hovered null.
        BlockPos hovered = client.hitResult instanceof BlockHitResult hit
                && client.level.getBlockEntity(hit.getBlockPos()) instanceof DisplayEntity
                ? hit.getBlockPos() : null;
        ArrayList<Outline> outlines = new ArrayList<>();
        // A pending first corner takes priority over hovering a display, so the rectangle preview
        // replaces the hovered display's outline.
        if (selection != null && selection.stage() == SelectionFeedback.Stage.FIRST) {
            outlines.add(new Outline(selection.bounds(), selection.plane(), FIRST));
            String text = "POS1 " + selection.first().toShortString()
                    + "\nShift + RMB: POS2 | RMB: cancel/edit";
            if (hovered != null) {
                try {
                    DisplayBounds bounds = DisplayBounds.between(
                            selection.first(), hovered, selection.face());
                    BlockState firstState = client.level.getBlockState(selection.first());
                    // The rectangle is valid only if the first corner is a DisplayBlock and every
                    // tile has that same block, a DisplayEntity and the selection's facing; the
                    // loop stops at the first failing tile because valid cannot become true again.
                    boolean valid = firstState.getBlock() instanceof DisplayBlock;
                    for (BlockPos tile : bounds.tiles()) {
                        BlockState state = client.level.getBlockState(tile);
                        valid &= state.getBlock() == firstState.getBlock()
                                && client.level.getBlockEntity(tile) instanceof DisplayEntity
                                && state.getValue(DisplayBlock.FACING) == selection.face();
                        if (!valid) {
                            break;
                        }
                    }
                    outlines.add(new Outline(bounds, selection.plane(), valid ? VALID : INVALID));
                    text = "POS1 " + selection.first().toShortString() + " | POS2 " + hovered.toShortString()
                            + " | " + bounds.width() + " x " + bounds.height() + "\n"
                            + (valid ? "Shift + RMB: save | RMB: cancel/edit"
                            : "Invalid rectangle | RMB: cancel/edit");
                } catch (IllegalArgumentException error) {
                    // When DisplayBounds.between rejects the two corners, no preview outline is
                    // added and the hint asks for POS2 on the same plane.
                    text = "POS1 " + selection.first().toShortString()
                            + "\nPOS2: same plane | RMB: cancel/edit";
                }
            }
            view = new View(SelectionFeedback.Stage.FIRST, text, outlines);
            return;
        }

        // Without a pending first corner, a hovered display's own bounds win over a saved
        // selection, though the stage still comes from the stored selection.
        if (hovered != null) {
            DisplayEntity entity = (DisplayEntity) client.level.getBlockEntity(hovered);
            DisplayBounds bounds = DisplayBounds.of(entity);
            outlines.add(new Outline(bounds, ((DisplayBlock) entity.getBlockState().getBlock()).plane(), SAVED));
            view = new View(
                    selection == null ? SelectionFeedback.Stage.CLEAR : selection.stage(),
                    "DISPLAY " + bounds.width() + " x " + bounds.height()
                            + "\nShift + RMB: POS1 | RMB: edit",
                    outlines);
            return;
        }

        // A saved selection stays outlined while the crosshair is elsewhere; any other state
        // clears the view.
        if (selection != null && selection.stage() == SelectionFeedback.Stage.SAVED) {
            DisplayBounds bounds = selection.bounds();
            outlines.add(new Outline(bounds, selection.plane(), SAVED));
            view = new View(selection.stage(),
                    "DISPLAY " + bounds.width() + " x " + bounds.height() + "\nShift + RMB: POS1",
                    outlines);
        } else {
            view = EMPTY;
        }
    }

    private static void draw(Outline outline) {
        DisplayBounds bounds = outline.bounds();
        Direction face = bounds.face();
        Direction right = Surface.right(face);
        Direction up = Surface.up(face);
        // Slightly in front of the image surface
        double depth = Surface.depth(outline.plane()) + 0.001953125 * 0.5;
        // The top-left corner starts at the center of the origin tile, moves out along the face
        // normal by the outline depth, then half a block against right and half a block along up
        // to reach the tile's edge.
        Vec3 topLeft = Vec3.atCenterOf(bounds.origin())
                .add(face.getStepX() * depth, face.getStepY() * depth, face.getStepZ() * depth)
                .add(-right.getStepX() * 0.5 + up.getStepX() * 0.5,
                        -right.getStepY() * 0.5 + up.getStepY() * 0.5,
                        -right.getStepZ() * 0.5 + up.getStepZ() * 0.5);
        // The other corners step whole blocks from there: for a 3 x 2 display, top-right lies 3
        // blocks along right and both bottom corners 2 blocks down.
        Vec3 topRight = topLeft.add(right.getStepX() * bounds.width(),
                right.getStepY() * bounds.width(), right.getStepZ() * bounds.width());
        Vec3 bottomLeft = topLeft.add(-up.getStepX() * bounds.height(),
                -up.getStepY() * bounds.height(), -up.getStepZ() * bounds.height());
        Vec3 bottomRight = topRight.add(-up.getStepX() * bounds.height(),
                -up.getStepY() * bounds.height(), -up.getStepZ() * bounds.height());
        Minecraft client = Minecraft.getInstance();
        Vec3 camera = client.gameRenderer.getMainCamera().getPosition();
        PoseStack poses = new PoseStack();
        // Translating by the negated camera position places the world-space corners relative to
        // the camera.
        poses.translate(-camera.x, -camera.y, -camera.z);
        MultiBufferSource.BufferSource source = client.renderBuffers().bufferSource();
        VertexConsumer buffer = source.getBuffer(RenderType.lines());
        edge(buffer, poses.last(), topLeft, topRight, outline.color());
        edge(buffer, poses.last(), topRight, bottomRight, outline.color());
        edge(buffer, poses.last(), bottomRight, bottomLeft, outline.color());
        edge(buffer, poses.last(), bottomLeft, topLeft, outline.color());
        // Ending the lines batch here draws this outline at once instead of leaving it queued in
        // the shared buffer source.
        source.endBatch(RenderType.lines());
    }

    private static void edge(VertexConsumer buffer, PoseStack.Pose pose, Vec3 a, Vec3 b, int color) {
        // Both vertices carry the edge's unit direction as their normal, which the lines render
        // type uses to orient the segment.
        Vec3 direction = b.subtract(a).normalize();
        buffer.addVertex(pose, (float) a.x, (float) a.y, (float) a.z).setColor(color)
                .setNormal(pose, (float) direction.x, (float) direction.y, (float) direction.z);
        buffer.addVertex(pose, (float) b.x, (float) b.y, (float) b.z).setColor(color)
                .setNormal(pose, (float) direction.x, (float) direction.y, (float) direction.z);
    }

    private WandSelection() {
    }
}
