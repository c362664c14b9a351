/*
 * Builds the wand's selection feedback on the client. receive keeps the latest SelectionFeedback
 * and the dimension it arrived in. extract combines that with the held items and the block under
 * the crosshair into an immutable View, published through the volatile view field. drawGizmos and
 * hud only read that snapshot.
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

import net.minecraft.class_12179;
import net.minecraft.class_12180;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3965;
import net.minecraft.class_5321;
import net.minecraft.class_761;

public final class WandSelection {
	/**
	 * ARGB colours at full alpha: FIRST marks the first corner alone, VALID and INVALID a pending
	 * rectangle, and SAVED an existing display.
	 */
	public static final int FIRST = 0xFF56DDFF;
	public static final int VALID = 0xFFFFCD57;
	public static final int SAVED = 0xFF62EFA5;
	public static final int INVALID = 0xFFFF6677;

	public record Outline(DisplayBounds bounds, boolean plane, int color) {}

	public record View(SelectionFeedback.Stage stage, String text, List<Outline> outlines) {
		/**
		 * Copies outlines so that a published View cannot change afterwards.
		 */
		public View {outlines = List.copyOf(outlines);}
	}

	private static final View EMPTY = new View(SelectionFeedback.Stage.CLEAR, "", List.of());
	private static SelectionFeedback selection;
	private static class_5321<class_1937> dimension;
	private static volatile View view = EMPTY;

	public static View view() {return view;}

	public static void receive(SelectionFeedback message) {
		var client = class_310.method_1551();
		// A CLEAR message drops the selection rather than storing it.
		selection = message.stage() == SelectionFeedback.Stage.CLEAR ? null : message;
		dimension = client.field_1687 == null ? null : client.field_1687.method_27983();
	}

	public static void reset() {
		selection = null;
		dimension = null;
		view = EMPTY;
	}

	public static void drawGizmos(class_761 worldRenderer) {
		// Reads view once, so the emptiness check and the drawing use the same snapshot; the batch
		// closes after every outline is drawn.
		var snapshot = view;
		if (snapshot.outlines().isEmpty()) return;
		try (var batch = worldRenderer.method_75414()) {
			for (var outline : snapshot.outlines()) draw(outline);
		}
	}

	public static void hud(class_332 graphics) {
		var snapshot = view;
		if (snapshot.text().isEmpty()) return;
		var client = class_310.method_1551();
		// The wrap width is the screen width minus 32, clamped to 80..260: a 200-pixel screen
		// gives 168, and a 500-pixel one gives 260.
		var lines = client.field_1772.method_1728(class_2561.method_43470(snapshot.text()), Math.max(80, Math.min(260, graphics.method_51421() - 32)));
		int width = lines.stream().mapToInt(client.field_1772::method_30880).max().orElse(0);
		int x = 16, y = 36;
		ImageEditor.round(graphics, x - 8, y - 7, width + 16, lines.size() * 10 + 12, 4, 0xCF17202B);
		// Every View with non-empty text carries at least one outline, so getLast always finds
		// one. With two outlines, the stripe takes the pending rectangle's colour.
		graphics.method_25294(x - 8, y - 3, x - 6, y + lines.size() * 10 + 1, snapshot.outlines().getLast().color());
		for (int line = 0; line < lines.size(); line++) graphics.method_51430(client.field_1772, lines.get(line), x, y + line * 10, -1, false);
	}

	public static void extract() {
		var client = class_310.method_1551();
		// Dimension keys are compared by identity. Any change, or having no world, clears the
		// selection before anything is shown.
		if (client.field_1687 == null || dimension != null && dimension != client.field_1687.method_27983()) reset();
		// Feedback is hidden while a screen is open, when field_1842 is set, or when neither hand
		// holds the wand.
		if (client.field_1687 == null || client.field_1724 == null || client.field_1755 != null || client.field_1690.field_1842
			|| !client.field_1724.method_6047().method_31574(ImageBlockMod.WAND) && !client.field_1724.method_6079().method_31574(ImageBlockMod.WAND)) {
			view = EMPTY;
			return;
		}
		var target = client.field_1765 instanceof class_3965 block
			&& client.field_1687.method_8321(block.method_17777()) instanceof DisplayEntity
				? block.method_17777() : null;
		var outlines = new ArrayList<Outline>();
		if (selection != null && selection.stage() == SelectionFeedback.Stage.FIRST) {
			outlines.add(new Outline(selection.bounds(), selection.plane(), FIRST));
			String message = "POS1 " + selection.first().method_23854() + "\nShift + RMB: POS2 | RMB: cancel/edit";
			if (target != null) try {
				// If between throws IllegalArgumentException, the catch keeps only the first
				// outline and asks for a POS2 on the same plane.
				var bounds = DisplayBounds.between(selection.first(), target, selection.face());
				var first = client.field_1687.method_8320(selection.first());
				// The rectangle is committable only if the first corner is a DisplayBlock and
				// every tile has the same block, a DisplayEntity and the selected face; the loop
				// stops at the first mismatch.
				boolean committable = first.method_26204() instanceof DisplayBlock;
				for (var position : bounds.tiles()) {
					var state = client.field_1687.method_8320(position);
					if (state.method_26204() != first.method_26204() || !(client.field_1687.method_8321(position) instanceof DisplayEntity)
						|| state.method_11654(DisplayBlock.FACING) != selection.face()) {
						committable = false;
						break;
					}
				}
				outlines.add(new Outline(bounds, selection.plane(), committable ? VALID : INVALID));
				message = "POS1 " + selection.first().method_23854() + " | POS2 " + target.method_23854() + " | " + bounds.width() + " x " + bounds.height()
					+ "\n" + (committable ? "Shift + RMB: save | RMB: cancel/edit" : "Invalid rectangle | RMB: cancel/edit");
			} catch (IllegalArgumentException exception) {
				message = "POS1 " + selection.first().method_23854() + "\nPOS2: same plane | RMB: cancel/edit";
			}
			view = new View(SelectionFeedback.Stage.FIRST, message, outlines);
			return;
		}
		// Without a pending first corner, a display under the crosshair takes priority over a
		// saved selection.
		if (target != null) {
			var entity = (DisplayEntity)client.field_1687.method_8321(target);
			var bounds = DisplayBounds.of(entity);
			outlines.add(new Outline(bounds, ((DisplayBlock)entity.method_11010().method_26204()).plane(), SAVED));
			view = new View(selection == null ? SelectionFeedback.Stage.CLEAR : selection.stage(),
				"DISPLAY " + bounds.width() + " x " + bounds.height() + "\nShift + RMB: POS1 | RMB: edit", outlines);
		} else if (selection != null && selection.stage() == SelectionFeedback.Stage.SAVED) {
			var bounds = selection.bounds();
			outlines.add(new Outline(bounds, selection.plane(), SAVED));
			view = new View(selection.stage(), "DISPLAY " + bounds.width() + " x " + bounds.height() + "\nShift + RMB: POS1", outlines);
		} else view = EMPTY;
	}

	private static void draw(Outline outline) {
		var bounds = outline.bounds();
		var face = bounds.face();
		var right = Surface.right(face);
		var up = Surface.up(face);
		// The extra 1/1024 lifts the outline just in front of the display surface.
		double offset = Surface.depth(outline.plane()) + 1.0 / 1024.0;
		var center = class_243.method_24953(bounds.origin()).method_1031(face.method_10148() * offset,
			face.method_10164() * offset, face.method_10165() * offset);
		// topLeft is the outer corner of the origin tile, half a block left and up from its
		// centre. The other corners extend width blocks along right and height blocks down.
		// Example: a 3 x 2 display gives topRight = topLeft + 3·right and bottomLeft = topLeft -
		// 2·up.
		var topLeft = center.method_1031(-right.method_10148() * .5 + up.method_10148() * .5,
			-right.method_10164() * .5 + up.method_10164() * .5, -right.method_10165() * .5 + up.method_10165() * .5);
		var width = bounds.width();
		var height = bounds.height();
		var topRight = topLeft.method_1031(right.method_10148() * width, right.method_10164() * width, right.method_10165() * width);
		var bottomLeft = topLeft.method_1031(-up.method_10148() * height, -up.method_10164() * height, -up.method_10165() * height);
		var bottomRight = topRight.method_1031(-up.method_10148() * height, -up.method_10164() * height, -up.method_10165() * height);
		// The outline colour is used once as is, and once with its alpha byte replaced by 0x18
		// while keeping the RGB.
		class_12180.method_75547(topLeft, topRight, bottomRight, bottomLeft,
			class_12179.method_75537(outline.color(), 2.5F, 0x18000000 | outline.color() & 0xFFFFFF))
			.method_75533();
	}

	private WandSelection() {}
}
