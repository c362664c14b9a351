/*
 * Describes a rectangle of display blocks in one plane, given by two opposite corners, the facing
 * and its size in tiles. between derives the size from the corners. of rebuilds the rectangle from
 * one entity's stored column, row, width and height. tiles lists every block row by row, starting
 * from the top-left origin.
 */
package dev.imageblock.display;

import java.util.AbstractList;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public record DisplayBounds(BlockPos first, BlockPos second, Direction face, int width, int height) {
  public DisplayBounds(BlockPos first, BlockPos second, Direction face, int width, int height) {
    // Both corners must share the coordinate along the face itself, so the rectangle is flat.
    // Width and height must equal the corner span along the right and up axes that Surface gives
    // for the face.
    if (first == null || second == null || face == null || width < 1 || height < 1 ||
        Surface.coordinate(first, face) != Surface.coordinate(second, face) ||
        width != extent(first, second, Surface.right(face)) ||
        height != extent(first, second, Surface.up(face)))
      throw new IllegalArgumentException("Select a rectangle on one display plane");
    this.first = first.immutable();
    this.second = second.immutable();
    this.face = face;
    this.width = width;
    this.height = height;
  }

  public static DisplayBounds between(BlockPos first, BlockPos second, Direction face) {
    return new DisplayBounds(first, second, face, extent(first, second, Surface.right(face)),
        extent(first, second, Surface.up(face)));
  }

  /**
   * The difference is taken in long so that far-apart int corners cannot wrap, and a span beyond
   * int range becomes an IllegalArgumentException. Example: coordinates 3 and -2 give 6.
   */
  private static int extent(BlockPos first, BlockPos second, Direction axis) {
    try {
      return Math.toIntExact(Math.abs((long)Surface.coordinate(first, axis) -
          Surface.coordinate(second, axis)) + 1);
    } catch (ArithmeticException error) {
      throw new IllegalArgumentException("Display coordinates cannot be represented", error);
    }
  }

  public int minX() {
    return Math.min(Surface.coordinate(first, Surface.right(face)),
        Surface.coordinate(second, Surface.right(face)));
  }

  public int maxY() {
    return Math.max(Surface.coordinate(first, Surface.up(face)),
        Surface.coordinate(second, Surface.up(face)));
  }

  /**
   * Steps from first to the smallest right coordinate and the largest up coordinate. That corner
   * is the top-left tile from which tiles and the stored column and row count.
   */
  public BlockPos origin() {
    return first.relative(Surface.right(face), minX() - Surface.coordinate(first, Surface.right(face)))
        .relative(Surface.up(face), maxY() - Surface.coordinate(first, Surface.up(face)));
  }

  public List<BlockPos> tiles() {
    var origin = origin();
    var right = Surface.right(face);
    var up = Surface.up(face);
    int count;
    try {
      count = Math.multiplyExact(width, height);
    } catch (ArithmeticException error) {
      throw new IllegalArgumentException("Display tile list cannot be represented", error);
    }
    // Tiles are computed on demand rather than stored. With width 3, index 4 gives column 1 and
    // one step down from the origin.
    return new AbstractList<>() {
      @Override public int size() { return count; }
      @Override public BlockPos get(int index) {
        Objects.checkIndex(index, count);
        return origin.relative(right, index % width).relative(up, -(index / width));
      }
    };
  }

  public static DisplayBounds of(DisplayEntity entity) {
    var face = entity.getBlockState().getValue(DisplayBlock.FACING);
    // column counts rightward and row counts downward from the top-left, so stepping back by both
    // reaches the origin. The far corner is width-1 right and height-1 down from it.
    var origin = entity.getBlockPos().relative(Surface.right(face), -entity.column)
        .relative(Surface.up(face), entity.row);
    return between(origin, origin.relative(Surface.right(face), entity.width - 1)
        .relative(Surface.up(face), 1 - entity.height), face);
  }
}
