/*
 * Holds the client-side state of a wand selection and turns it into a View that other code draws.
 * receive stores the latest feedback together with the world key current at that moment. extract,
 * called separately, checks the world, the player and the held stacks, then rebuilds the volatile
 * view from that feedback and the block under the current hit result. drawGizmos and hud only read
 * the view, drawing its outlines in the world and its text in a panel, so they show whatever the
 * last extract or reset left.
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

import net.minecraft.class_1921;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3965;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_5321;
import net.minecraft.class_761;

public final class WandSelection {
    /**
     * Opaque outline colours with the top byte FF: FIRST marks the pending first corner, VALID and
     * INVALID a candidate rectangle, and SAVED an existing display.
     */
    public static final int FIRST = 0xFF56_DDFF;
    public static final int VALID = 0xFFFF_CD57;
    public static final int SAVED = 0xFF62_EFA5;
    public static final int INVALID = 0xFFFF_6677;

    public record Outline(DisplayBounds bounds, boolean plane, int color) {
    }

    public record View(SelectionFeedback.Stage stage, String text, List<Outline> outlines) {
        public View {
            // Copying means later changes to the list that extract builds cannot reach a published
            // view.
            outlines = List.copyOf(outlines);
        }
    }

    private static final View EMPTY = new View(SelectionFeedback.Stage.CLEAR, "", List.of());
    private static SelectionFeedback selection;
    private static class_5321<class_1937> dimension;
    /**
     * extract and reset write this field, and each drawing method reads it once into a local so a
     * single call works on one View.
     */
    private static volatile View view = EMPTY;

    public static View view() {
        return view;
    }

    public static void receive(SelectionFeedback feedback) {
        var client = class_310.method_1551();
        // A CLEAR stage drops the stored feedback, but the dimension is still recorded; it is null
        // when there is no world.
        selection = feedback.stage() == SelectionFeedback.Stage.CLEAR ? null : feedback;
        dimension = client.field_1687 == null ? null : client.field_1687.method_27983();
    }

    public static void reset() {
        selection = null;
        dimension = null;
        view = EMPTY;
    }

    public static void drawGizmos(class_761 renderer) {
        var snapshot = view;
        if (snapshot.outlines().isEmpty()) {
            return;
        }
        for (var outline : snapshot.outlines()) {
            draw(outline);
        }
    }

    public static void hud(class_332 graphics) {
        var snapshot = view;
        if (snapshot.text().isEmpty()) {
            return;
        }
        var client = class_310.method_1551();
        // Wrap width is the screen width minus 32, clamped to 80..260: a 200-pixel screen wraps at
        // 168, a 100-pixel one at 80, a 400-pixel one at 260.
        var lines = client.field_1772.method_1728(class_2561.method_43470(snapshot.text()),
                Math.max(80, Math.min(260, graphics.method_51421() - 32)));
        int width = lines.stream().mapToInt(client.field_1772::method_30880).max().orElse(0);
        int x = 16;
        int y = 36;
        // The panel starts 8 pixels left of and 7 above the text and is 10 pixels per line plus 12
        // tall, so two lines give a 32-pixel panel from y = 29.
        ImageEditor.round(graphics, x - 8, y - 7, width + 16, lines.size() * 10 + 12, 4,
                0xCF17202B);
        // A 2-pixel stripe takes the last outline's colour. Every view with text has at least one
        // outline, and with a candidate rectangle the last outline is the VALID or INVALID one.
        graphics.method_25294(x - 8, y - 3, x - 6, y + lines.size() * 10 + 1,
                snapshot.outlines().getLast().color());
        for (int line = 0; line < lines.size(); line++) {
            graphics.method_51430(client.field_1772, lines.get(line), x, y + line * 10, -1, false);
        }
    }

    public static void extract() {
        var client = class_310.method_1551();
        // Leaving the world, or being in a dimension other than the one recorded by receive,
        // discards the stored selection before anything else is checked.
        if (client.field_1687 == null || dimension != null && dimension != client.field_1687.method_27983()) {
            reset();
        }
        // Only the view is emptied here, and the selection survives, so it reappears once these
        // conditions stop holding.
        if (client.field_1687 == null || client.field_1724 == null || client.field_1755 != null
                || client.field_1690.field_1842
                || (!client.field_1724.method_6047().method_31574(ImageBlockMod.WAND)
                && !client.field_1724.method_6079().method_31574(ImageBlockMod.WAND))) {
            view = EMPTY;
            return;
        }

        class_2338 hovered = client.field_1765 instanceof class_3965 hit
                && client.field_1687.method_8321(hit.method_17777()) instanceof DisplayEntity
                ? hit.method_17777() : null;
        var outlines = new ArrayList<Outline>();
        if (selection != null && selection.stage() == SelectionFeedback.Stage.FIRST) {
            outlines.add(new Outline(selection.bounds(), selection.plane(), FIRST));
            String text = "POS1 " + selection.first().method_23854()
                    + "\nShift + RMB: POS2 | RMB: cancel/edit";
            if (hovered != null) {
                try {
                    // Builds the rectangle from the first corner to the hovered block on the
                    // selection's face. An IllegalArgumentException from here on switches the text
                    // to the same-plane hint and adds no second outline.
                    var bounds = DisplayBounds.between(selection.first(), hovered, selection.face());
                    var firstState = client.field_1687.method_8320(selection.first());
                    // The candidate is valid only if the first corner is a DisplayBlock and every
                    // tile has that same block, a DisplayEntity and FACING equal to the selection
                    // face; the first failing tile ends the scan.
                    boolean valid = firstState.method_26204() instanceof DisplayBlock;
                    for (class_2338 tile : bounds.tiles()) {
                        var state = client.field_1687.method_8320(tile);
                        if (state.method_26204() != firstState.method_26204()
                                || !(client.field_1687.method_8321(tile) instanceof DisplayEntity)
                                || state.method_11654(DisplayBlock.FACING) != selection.face()) {
                            valid = false;
                            break;
                        }
                    }
                    outlines.add(new Outline(bounds, selection.plane(), valid ? VALID : INVALID));
                    text = "POS1 " + selection.first().method_23854() + " | POS2 "
                            + hovered.method_23854() + " | " + bounds.width() + " x "
                            + bounds.height() + "\n" + (valid
                            ? "Shift + RMB: save | RMB: cancel/edit"
                            : "Invalid rectangle | RMB: cancel/edit");
                } catch (IllegalArgumentException error) {
                    text = "POS1 " + selection.first().method_23854()
                            + "\nPOS2: same plane | RMB: cancel/edit";
                }
            }
            view = new View(SelectionFeedback.Stage.FIRST, text,
                    outlines);
        } else if (hovered != null) {
            var entity = (DisplayEntity) client.field_1687.method_8321(hovered);
            var bounds = DisplayBounds.of(entity);
            outlines.add(new Outline(bounds, ((DisplayBlock) entity.method_11010().method_26204()).plane(), SAVED));
            view = new View(selection == null ? SelectionFeedback.Stage.CLEAR : selection.stage(),
                    "DISPLAY " + bounds.width() + " x " + bounds.height()
                            + "\nShift + RMB: POS1 | RMB: edit", outlines);
        } else if (selection != null && selection.stage() == SelectionFeedback.Stage.SAVED) {
            var bounds = selection.bounds();
            outlines.add(new Outline(bounds, selection.plane(), SAVED));
            view = new View(selection.stage(), "DISPLAY " + bounds.width() + " x "
                    + bounds.height() + "\nShift + RMB: POS1", outlines);
        } else {
            view = EMPTY;
        }
    }

    private static void draw(Outline outline) {
        var bounds = outline.bounds();
        var face = bounds.face();
        var right = Surface.right(face);
        var up = Surface.up(face);
        // The extra 1/1024 of a block moves the lines along the face direction, just past the
        // surface depth for this outline's plane.
        double depth = Surface.depth(outline.plane()) + 1 / 1024.0;
        // Half a block against right and along up from the origin point reaches the top-left
        // corner. Width is then added along right and height subtracted along up, so a 3 x 2
        // display gives topRight = topLeft + 3·right and bottomLeft = topLeft − 2·up.
        var topLeft = class_243.method_24953(bounds.origin())
                .method_1031(face.method_10148() * depth, face.method_10164() * depth,
                        face.method_10165() * depth)
                .method_1031(-right.method_10148() * 0.5 + up.method_10148() * 0.5,
                        -right.method_10164() * 0.5 + up.method_10164() * 0.5,
                        -right.method_10165() * 0.5 + up.method_10165() * 0.5);
        var topRight = topLeft.method_1031(right.method_10148() * bounds.width(),
                right.method_10164() * bounds.width(), right.method_10165() * bounds.width());
        var bottomLeft = topLeft.method_1031(-up.method_10148() * bounds.height(),
                -up.method_10164() * bounds.height(), -up.method_10165() * bounds.height());
        var bottomRight = topRight.method_1031(-up.method_10148() * bounds.height(),
                -up.method_10164() * bounds.height(), -up.method_10165() * bounds.height());
        var client = class_310.method_1551();
        var camera = client.field_1773.method_19418().method_19326();
        var poses = new class_4587();
        // Corners are world positions, so the pose is shifted by the negative camera position to
        // make them camera-relative.
        poses.method_22904(-camera.field_1352, -camera.field_1351, -camera.field_1350);
        var source = client.method_22940().method_23000();
        // The same render type gets the buffer and goes to the closing call after all four edges
        // are written.
        var buffer = source.method_73477(class_1921.method_23594());
        edge(buffer, poses.method_23760(), topLeft, topRight, outline.color());
        edge(buffer, poses.method_23760(), topRight, bottomRight, outline.color());
        edge(buffer, poses.method_23760(), bottomRight, bottomLeft, outline.color());
        edge(buffer, poses.method_23760(), bottomLeft, topLeft, outline.color());
        source.method_22994(class_1921.method_23594());
    }

    private static void edge(class_4588 buffer, class_4587.class_4665 pose, class_243 start,
            class_243 end, int color) {
        // Both endpoints carry the same unit vector from start to end in their last vertex call.
        var direction = end.method_1020(start).method_1029();
        buffer.method_56824(pose, (float) start.field_1352, (float) start.field_1351,
                (float) start.field_1350).method_39415(color).method_60831(pose, (float) direction.field_1352,
                (float) direction.field_1351, (float) direction.field_1350);
        buffer.method_56824(pose, (float) end.field_1352, (float) end.field_1351,
                (float) end.field_1350).method_39415(color).method_60831(pose, (float) direction.field_1352,
                (float) direction.field_1351, (float) direction.field_1350);
    }

    private WandSelection() {
    }
}
