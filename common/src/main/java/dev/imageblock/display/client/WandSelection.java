/*
 * Shows wand selection feedback on the client, as world outlines and a HUD text panel. receive
 * stores the latest SelectionFeedback together with the current dimension. Each extract call
 * rebuilds an immutable View from that selection and the display block under the crosshair, then
 * publishes it through a volatile field. drawGizmos and hud each read that field once, so a frame
 * uses one consistent View. The selection is dropped when the level is gone or the dimension
 * changes, and the view is emptied unless a wand is held, no screen is open and the HUD is
 * visible.
 */
package dev.imageblock.display.client;

import dev.imageblock.display.DisplayBlock;
import dev.imageblock.display.DisplayBounds;
import dev.imageblock.display.DisplayEntity;
import dev.imageblock.display.ImageBlockMod;
import dev.imageblock.display.SelectionFeedback;
import dev.imageblock.display.Surface;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class WandSelection {
    /**
     * ARGB colours: FIRST marks POS1, VALID and INVALID mark the proposed rectangle, SAVED marks
     * an existing display.
     */
    public static final int FIRST = 0xFF56DDFF, VALID = 0xFFFFCD57, SAVED = 0xFF62EFA5, INVALID = 0xFFFF6677;
    public record Outline(DisplayBounds bounds, boolean plane, int color) {}

    public record View(SelectionFeedback.Stage stage, String text, List<Outline> outlines) {
        /**
         * The copy makes the outline list immutable, so a published View cannot change under its
         * readers.
         */
        public View { outlines = List.copyOf(outlines); }
    }

    private static final View EMPTY = new View(SelectionFeedback.Stage.CLEAR, "", List.of());
    private static SelectionFeedback selection;
    private static ResourceKey<Level> dimension;
    /**
     * volatile so a reader on another thread sees a fully built View; readers copy it into a local
     * before use.
     */
    private static volatile View view = EMPTY;

    public static View view() {
        return view;
    }

    public static void receive(SelectionFeedback feedback) {
        var client = Minecraft.getInstance();
        // A CLEAR stage is stored as null, so extract only tests for null.
        selection = feedback.stage() == SelectionFeedback.Stage.CLEAR ? null : feedback;
        // The dimension at receipt lets extract discard the selection after a dimension change.
        dimension = client.level == null ? null : client.level.dimension();
    }

    public static void reset() {
        selection = null;
        dimension = null;
        view = EMPTY;
    }

    public static void drawGizmos(LevelRenderer renderer) {
        var snapshot = view;
        // Nothing to draw, so the per-frame gizmo collector is never opened.
        if (snapshot.outlines().isEmpty()) return;
        try (var collector = renderer.collectPerFrameRenderThreadGizmos()) {
            for (var outline : snapshot.outlines()) draw(outline);
        }
    }

    public static void hud(GuiGraphicsExtractor graphics) {
        var snapshot = view;
        if (snapshot.text().isEmpty()) return;
        var client = Minecraft.getInstance();
        // Wrap width is the GUI width minus 32, clamped to 80 through 260; a width of 200 gives
        // 168, and 400 gives 260.
        var lines = client.font.split(Component.literal(snapshot.text()), Math.max(80, Math.min(260, graphics.guiWidth() - 32)));
        int width = lines.stream().mapToInt(client.font::width).max().orElse(0);
        int x = 16, y = 36;
        ImageEditor.round(graphics, x - 8, y - 7, width + 16, lines.size() * 10 + 12, 4, 0xCF17202B);
        // getLast is reached only for non-empty text, and every View that extract builds with text
        // also has at least one outline.
        graphics.fill(x - 8, y - 3, x - 6, y + lines.size() * 10 + 1, snapshot.outlines().getLast().color());
        for (int line = 0; line < lines.size(); line++) graphics.text(client.font, lines.get(line), x, y + line * 10, 0xFFFFFFFF, false);
    }

    public static void extract() {
        var client = Minecraft.getInstance();
        // && binds before ||, so the reset happens when there is no level or when a recorded
        // dimension differs from the current one.
        if (client.level == null || dimension != null && dimension != client.level.dimension()) reset();
        if (client.level == null || client.player == null || client.gui.screen() != null || client.gui.hud.isHidden()
                || (!client.player.getMainHandItem().is(ImageBlockMod.WAND) && !client.player.getOffhandItem().is(ImageBlockMod.WAND))) {
            view = EMPTY;
            return;
        }

        // hovered is set only when the crosshair hits a block whose block entity is a
        // DisplayEntity.
        BlockPos hovered = client.hitResult instanceof BlockHitResult hit
                && client.level.getBlockEntity(hit.getBlockPos()) instanceof DisplayEntity
                ? hit.getBlockPos() : null;
        var outlines = new ArrayList<Outline>();
        if (selection != null && selection.stage() == SelectionFeedback.Stage.FIRST) {
            outlines.add(new Outline(selection.bounds(), selection.plane(), FIRST));
            String text = "POS1 " + selection.first().toShortString() + "\nShift + RMB: POS2 | RMB: cancel/edit";
            if (hovered != null) {
                try {
                    // between throws IllegalArgumentException for corners it cannot join, which
                    // the catch below turns into the same-plane hint.
                    var bounds = DisplayBounds.between(selection.first(), hovered, selection.face());
                    var firstState = client.level.getBlockState(selection.first());
                    // The rectangle is valid only if the first corner is a display block and every
                    // tile has that same block, a DisplayEntity and a facing equal to the
                    // selection's face.
                    boolean valid = firstState.getBlock() instanceof DisplayBlock;
                    for (BlockPos tile : bounds.tiles()) {
                        var state = client.level.getBlockState(tile);
                        if (state.getBlock() != firstState.getBlock() || !(client.level.getBlockEntity(tile) instanceof DisplayEntity)
                                || state.getValue(DisplayBlock.FACING) != selection.face()) {
                            valid = false;
                            break;
                        }
                    }
                    outlines.add(new Outline(bounds, selection.plane(), valid ? VALID : INVALID));
                    text = "POS1 " + selection.first().toShortString() + " | POS2 " + hovered.toShortString()
                            + " | " + bounds.width() + " x " + bounds.height() + "\n"
                            + (valid ? "Shift + RMB: save | RMB: cancel/edit" : "Invalid rectangle | RMB: cancel/edit");
                } catch (IllegalArgumentException error) {
                    text = "POS1 " + selection.first().toShortString() + "\nPOS2: same plane | RMB: cancel/edit";
                }
            }
            view = new View(SelectionFeedback.Stage.FIRST, text, outlines);
            return;
        }
        // Outside the FIRST stage, a hovered display shows its own saved extent, which takes
        // precedence over a saved selection.
        if (hovered != null) {
            var entity = (DisplayEntity) client.level.getBlockEntity(hovered);
            var bounds = DisplayBounds.of(entity);
            outlines.add(new Outline(bounds, ((DisplayBlock) entity.getBlockState().getBlock()).plane(), SAVED));
            view = new View(selection == null ? SelectionFeedback.Stage.CLEAR : selection.stage(),
                    "DISPLAY " + bounds.width() + " x " + bounds.height() + "\nShift + RMB: POS1 | RMB: edit", outlines);
        } else if (selection != null && selection.stage() == SelectionFeedback.Stage.SAVED) {
            var bounds = selection.bounds();
            outlines.add(new Outline(bounds, selection.plane(), SAVED));
            view = new View(selection.stage(), "DISPLAY " + bounds.width() + " x " + bounds.height() + "\nShift + RMB: POS1", outlines);
        } else {
            view = EMPTY;
        }
    }

    private static void draw(Outline outline) {
        var bounds = outline.bounds();
        var face = bounds.face();
        var right = Surface.right(face);
        var up = Surface.up(face);
        // The extra 1/1024 lifts the outline just off the surface so it does not z-fight with the
        // image.
        double depth = Surface.depth(outline.plane()) + 1 / 1024.0;
        // Starts at the origin block centre, pushes out to the face plane, then moves half a block
        // left and half a block up to reach the origin tile's top-left corner; the other corners
        // follow from width and height, so width 3 puts topRight three blocks along right.
        Vec3 topLeft = Vec3.atCenterOf(bounds.origin())
                .add(face.getStepX() * depth, face.getStepY() * depth, face.getStepZ() * depth)
                .add(-right.getStepX() * 0.5 + up.getStepX() * 0.5, -right.getStepY() * 0.5 + up.getStepY() * 0.5, -right.getStepZ() * 0.5 + up.getStepZ() * 0.5);
        Vec3 topRight = topLeft.add(right.getStepX() * bounds.width(), right.getStepY() * bounds.width(), right.getStepZ() * bounds.width());
        Vec3 bottomLeft = topLeft.add(-up.getStepX() * bounds.height(), -up.getStepY() * bounds.height(), -up.getStepZ() * bounds.height());
        Vec3 bottomRight = topRight.add(-up.getStepX() * bounds.height(), -up.getStepY() * bounds.height(), -up.getStepZ() * bounds.height());
        Gizmos.rect(topLeft, topRight, bottomRight, bottomLeft,
                GizmoStyle.strokeAndFill(outline.color(), 2.5f, 0x18000000 | (outline.color() & 0xFFFFFF)))
                .setAlwaysOnTop();
    }

    private WandSelection() {}
}
