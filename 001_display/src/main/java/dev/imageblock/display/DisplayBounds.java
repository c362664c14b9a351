/*
 * Describes a rectangle of tiles lying in one plane across a face, given by two corner positions
 * and its width and height along Surface.right(face) and Surface.up(face). The constructor rejects
 * corners and sizes that disagree. between derives the sizes from the corners, and of rebuilds the
 * rectangle from a DisplayEntity's stored column, row, width and height. tiles lists positions row
 * by row from the top-left origin, computing each one on demand.
 */
package dev.imageblock.display;

import java.util.AbstractList;
import java.util.List;
import java.util.Objects;

import net.minecraft.class_2338;
import net.minecraft.class_2350;

public record DisplayBounds(
        class_2338 first,
        class_2338 second,
        class_2350 face,
        int width,
        int height) {
    public DisplayBounds(class_2338 first, class_2338 second, class_2350 face,
            int width, int height) {
        // Both corners must share the same coordinate along the face axis, so they lie in one
        // plane. The sizes must equal the corner extents; for example, right-axis coordinates 2
        // and 5 require width 4.
        if (first == null || second == null || face == null || width < 1 || height < 1
                || Surface.coordinate(first, face) != Surface.coordinate(second, face)
                || width != extent(first, second, Surface.right(face))
                || height != extent(first, second, Surface.up(face)))
            throw new IllegalArgumentException("Select a rectangle on one display plane");
        first = first.method_10062();
        second = second.method_10062();
        this.first = first;
        this.second = second;
        this.face = face;
        this.width = width;
        this.height = height;
    }

    public static DisplayBounds between(class_2338 first, class_2338 second, class_2350 face) {
        return new DisplayBounds(first, second, face, extent(first, second, Surface.right(face)),
                extent(first, second, Surface.up(face)));
    }

    /**
     * The difference is taken in long, so corners near the int limits cannot overflow before the
     * +1. For example, -3 and 4 give 8. A result too large for an int becomes
     * IllegalArgumentException.
     */
    private static int extent(class_2338 first, class_2338 second, class_2350 axis) {
        try {
            return Math.toIntExact(Math.abs((long) Surface.coordinate(first, axis) - Surface.coordinate(second, axis))
                    + 1);
        } catch (ArithmeticException error) {
            throw new IllegalArgumentException("Display coordinates cannot be represented", error);
        }
    }

    /**
     * minX, the smallest right-axis coordinate, and maxY, the largest up-axis coordinate, together
     * pick the top-left corner.
     */
    public int minX() {
        return Math.min(Surface.coordinate(first, Surface.right(face)), Surface.coordinate(second, Surface.right(face)));
    }

    public int maxY() {
        return Math.max(Surface.coordinate(first, Surface.up(face)), Surface.coordinate(second, Surface.up(face)));
    }

    public class_2338 origin() {
        // Shifts first by the gap to minX and maxY. For example, a right-axis coordinate of 7 with
        // minX 4 moves -3 along right.
        return first.method_10079(Surface.right(face), minX() - Surface.coordinate(first, Surface.right(face)))
                .method_10079(Surface.up(face), maxY() - Surface.coordinate(first, Surface.up(face)));
    }

    public List<class_2338> tiles() {
        var origin = origin();
        var right = Surface.right(face);
        var up = Surface.up(face);
        final int count;
        try {
            // A width times height product past int range is reported as IllegalArgumentException
            // instead of wrapping.
            count = Math.multiplyExact(width, height);
        } catch (ArithmeticException error) {
            throw new IllegalArgumentException("Display tile list cannot be represented", error);
        }
        // A lazy view: origin, axes and count are captured when tiles() is called, and positions
        // are built per get.
        return new AbstractList<>() {
            @Override
            public int size() {
                return count;
            }

            @Override
            public class_2338 get(int index) {
                Objects.checkIndex(index, count);
                // Row-major from the top-left: index 5 with width 3 is column 2, row 1, so two
                // steps right and one step down.
                return origin.method_10079(right, index % width)
                        .method_10079(up, -(index / width));
            }
        };
    }

    public static DisplayBounds of(DisplayEntity entity) {
        var face = entity.method_11010().method_11654(DisplayBlock.FACING);
        // column moves back along right and row moves up to reach the top-left tile. The opposite
        // corner is then width-1 right and height-1 down. For example, column 1 and row 2 of a 3×4
        // display go 1 left and 2 up.
        var origin = entity.method_11016()
                .method_10079(Surface.right(face), -entity.column)
                .method_10079(Surface.up(face), entity.row);
        return between(origin,
                origin.method_10079(Surface.right(face), entity.width - 1)
                        .method_10079(Surface.up(face), 1 - entity.height),
                face);
    }
}
