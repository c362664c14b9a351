package dev.imageblock.display;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_3218;

public record Surface(class_2350 face, class_2350 right, class_2350 up, List<class_2338> tiles, int width, int height,
        int minX, int maxY, UUID id) {

    public static float depth(boolean plane) {
        return plane ? -0.4375F : 0.5F;
    }

    public static class_2350 right(class_2350 face) {
        return switch (face) {
            case field_11043 -> class_2350.field_11039;
            case field_11035, field_11036, field_11033 -> class_2350.field_11034;
            case field_11034 -> class_2350.field_11043;
            case field_11039 -> class_2350.field_11035;
        };
    }

    public static class_2350 up(class_2350 face) {
        return face == class_2350.field_11036 ? class_2350.field_11043
                : face == class_2350.field_11033 ? class_2350.field_11035 : class_2350.field_11036;
    }

    public static int coordinate(class_2338 p, class_2350 axis) {
        return p.method_10263() * axis.method_10148() + p.method_10264() * axis.method_10164()
                + p.method_10260() * axis.method_10165();
    }

    public int column(class_2338 p) { return coordinate(p, right) - minX; }
    public int row(class_2338 p) { return maxY - coordinate(p, up); }

    public static Surface find(class_3218 level, class_2338 anchor) {
        if (!(level.method_8321(anchor) instanceof DisplayEntity selected)) {
            throw new IllegalArgumentException("Select a display block");
        }
        class_2680 state = level.method_8320(anchor);
        class_2350 face = state.method_11654(DisplayBlock.FACING), right = right(face), up = up(face);
        Set<class_2338> seen = new HashSet<>();
        ArrayDeque<class_2338> queue = new ArrayDeque<>();
        queue.add(anchor);
        while (!queue.isEmpty()) {
            class_2338 p = queue.removeFirst();
            if (seen.contains(p)) continue;
            if (!level.method_22340(p)) throw new IllegalArgumentException("Load the entire display first");
            class_2680 candidate = level.method_8320(p);
            if (candidate.method_26204() == state.method_26204() && candidate.method_11654(DisplayBlock.FACING) == face
                    && level.method_8321(p) instanceof DisplayEntity entity && sameDisplay(selected, entity, right, up)) {
                seen.add(p);
                for (class_2350 d : new class_2350[]{right, right.method_10153(), up, up.method_10153()}) {
                    queue.add(p.method_10093(d));
                }
            }
        }
        int minX = seen.stream().mapToInt(pos -> Surface.coordinate(pos, right)).min().orElseThrow();
        int maxX = seen.stream().mapToInt(pos -> Surface.coordinate(pos, right)).max().orElseThrow();
        int minY = seen.stream().mapToInt(pos -> Surface.coordinate(pos, up)).min().orElseThrow();
        int maxY = seen.stream().mapToInt(pos -> Surface.coordinate(pos, up)).max().orElseThrow();
        int w = maxX - minX + 1, h = maxY - minY + 1;
        if (seen.size() != (long) w * h) throw new IllegalArgumentException("Arrange displays as a solid rectangle");
        return new Surface(face, right, up, List.copyOf(seen), w, h, minX, maxY,
                selected.displayId == null ? UUID.randomUUID() : selected.displayId);
    }

    private static boolean sameDisplay(DisplayEntity a, DisplayEntity b, class_2350 right, class_2350 up) {
        // Empty only joins an empty neighbor.
        if (a.displayId != null) return a.displayId.equals(b.displayId);
        if (b.displayId != null) return false;
        if (a.image.isEmpty()) return b.image.isEmpty();
        return a.image.equals(b.image) && a.width == b.width && a.height == b.height
                && coordinate(a.method_11016(), right) - a.column == coordinate(b.method_11016(), right) - b.column
                && coordinate(a.method_11016(), up) + a.row == coordinate(b.method_11016(), up) + b.row;
    }

    public static Surface rectangle(class_3218 level, class_2338 first, class_2338 second) {
        if (!(level.method_8321(first) instanceof DisplayEntity)) {
            throw new IllegalArgumentException("Select a display block");
        }
        class_2680 state = level.method_8320(first);
        class_2350 face = state.method_11654(DisplayBlock.FACING), right = right(face), up = up(face);
        DisplayBounds bounds = DisplayBounds.between(first, second, face);
        List<class_2338> tiles = bounds.tiles();
        for (class_2338 pos : tiles) {
            if (!level.method_22340(pos) || level.method_8320(pos).method_26204() != state.method_26204()
                    || level.method_8320(pos).method_11654(DisplayBlock.FACING) != face
                    || !(level.method_8321(pos) instanceof DisplayEntity)) {
                throw new IllegalArgumentException("Fill the rectangle with display blocks of the same type and facing");
            }
        }
        return new Surface(face, right, up, tiles, bounds.width(), bounds.height(), bounds.minX(), bounds.maxY(),
                UUID.randomUUID());
    }

    public static List<class_2338> members(class_3218 level, DisplayEntity selected) {
        DisplayBounds bounds = DisplayBounds.of(selected);
        class_2680 state = selected.method_11010();
        var result = new ArrayList<class_2338>();
        for (class_2338 pos : bounds.tiles()) {
            if (!level.method_22340(pos)) throw new IllegalArgumentException("Load the overlapping display before replacing it");
            class_2680 candidate = level.method_8320(pos);
            if (candidate.method_26204() == state.method_26204() && candidate.method_11654(DisplayBlock.FACING) == bounds.face()
                    && level.method_8321(pos) instanceof DisplayEntity entity
                    && sameDisplay(selected, entity, right(bounds.face()), up(bounds.face()))) result.add(pos);
        }
        return List.copyOf(result);
    }
}
