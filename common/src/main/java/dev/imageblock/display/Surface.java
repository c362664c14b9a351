/*
 * Decides which display blocks form one flat rectangular screen and maps each block to a column
 * and row on it. A facing is turned into a right axis and an up axis, and coordinate projects
 * positions onto them. find grows a group by flood fill, rectangle checks a two-corner box, and
 * members re-collects an existing display from its stored bounds. sameDisplay decides grouping,
 * and each failure is an IllegalArgumentException carrying a player-facing message.
 */
package dev.imageblock.display;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

public record Surface(Direction face, Direction right, Direction up, List<BlockPos> tiles, int width, int height,
        int minX, int maxY, UUID id) {

    public static float depth(boolean plane) {
        return plane ? -0.4375F : 0.5F;
    }

    /**
     * Axis along which columns increase; floor and ceiling faces both use east.
     */
    public static Direction right(Direction face) {
        return switch (face) {
            case NORTH -> Direction.WEST;
            case SOUTH, UP, DOWN -> Direction.EAST;
            case EAST -> Direction.NORTH;
            case WEST -> Direction.SOUTH;
        };
    }

    /**
     * Axis along which rows decrease; floor and ceiling faces use a horizontal axis, since world
     * up is their normal.
     */
    public static Direction up(Direction face) {
        return face == Direction.UP ? Direction.NORTH
                : face == Direction.DOWN ? Direction.SOUTH : Direction.UP;
    }

    /**
     * Sums each coordinate times the axis step, e.g. (3, 5, -2) on west, step (-1, 0, 0), gives
     * -3.
     */
    public static int coordinate(BlockPos p, Direction axis) {
        return p.getX() * axis.getStepX() + p.getY() * axis.getStepY()
                + p.getZ() * axis.getStepZ();
    }

    public int column(BlockPos p) { return coordinate(p, right) - minX; }
    /**
     * Row 0 is the top edge: with maxY 10, a block whose up coordinate is 8 sits in row 2.
     */
    public int row(BlockPos p) { return maxY - coordinate(p, up); }

    public static Surface find(ServerLevel level, BlockPos anchor) {
        if (!(level.getBlockEntity(anchor) instanceof DisplayEntity selected)) {
            throw new IllegalArgumentException("Select a display block");
        }
        BlockState state = level.getBlockState(anchor);
        Direction face = state.getValue(DisplayBlock.FACING), right = right(face), up = up(face);
        Set<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(anchor);
        // Breadth-first walk; a position can be queued by several neighbors, so repeats are
        // skipped. Positions that fail the match are never marked seen and are not expanded.
        while (!queue.isEmpty()) {
            BlockPos p = queue.removeFirst();
            if (seen.contains(p)) continue;
            // This check runs before the block test, so the positions just outside the display's
            // edge must be loaded too.
            if (!level.hasChunkAt(p)) throw new IllegalArgumentException("Load the entire display first");
            BlockState candidate = level.getBlockState(p);
            if (candidate.getBlock() == state.getBlock() && candidate.getValue(DisplayBlock.FACING) == face
                    && level.getBlockEntity(p) instanceof DisplayEntity entity && sameDisplay(selected, entity, right, up)) {
                seen.add(p);
                for (Direction d : new Direction[]{right, right.getOpposite(), up, up.getOpposite()}) {
                    queue.add(p.relative(d));
                }
            }
        }
        // seen always holds the anchor, which matches itself, so orElseThrow cannot trigger.
        int minX = seen.stream().mapToInt(pos -> coordinate(pos, right)).min().orElseThrow();
        int maxX = seen.stream().mapToInt(pos -> coordinate(pos, right)).max().orElseThrow();
        int minY = seen.stream().mapToInt(pos -> coordinate(pos, up)).min().orElseThrow();
        int maxY = seen.stream().mapToInt(pos -> coordinate(pos, up)).max().orElseThrow();
        int w = maxX - minX + 1, h = maxY - minY + 1;
        // A flood fill can yield an L shape or a frame; comparing the count with the box area
        // rejects these. For example, five blocks in a 2 by 3 box give 5 against 6. The long cast
        // keeps the product from overflowing.
        if (seen.size() != (long) w * h) throw new IllegalArgumentException("Arrange displays as a solid rectangle");
        // Keeps the selected block's existing id; otherwise a new random one.
        return new Surface(face, right, up, List.copyOf(seen), w, h, minX, maxY,
                selected.displayId == null ? UUID.randomUUID() : selected.displayId);
    }

    /**
     * Blocks with ids join only on an equal id. Blocks without ids join when they show the same
     * image at the same size and imply the same origin. For example, right coordinate 12 at column
     * 2 and 13 at column 3 both give 10.
     */
    private static boolean sameDisplay(DisplayEntity a, DisplayEntity b, Direction right, Direction up) {
        // Empty only joins an empty neighbor.
        if (a.displayId != null) return a.displayId.equals(b.displayId);
        if (b.displayId != null) return false;
        if (a.image.isEmpty()) return b.image.isEmpty();
        return a.image.equals(b.image) && a.width == b.width && a.height == b.height
                && coordinate(a.getBlockPos(), right) - a.column == coordinate(b.getBlockPos(), right) - b.column
                && coordinate(a.getBlockPos(), up) + a.row == coordinate(b.getBlockPos(), up) + b.row;
    }

    /**
     * Unlike find, accepts any content in the two-corner box and always issues a fresh id; block
     * type and facing come from the first corner.
     */
    public static Surface rectangle(ServerLevel level, BlockPos first, BlockPos second) {
        if (!(level.getBlockEntity(first) instanceof DisplayEntity)) {
            throw new IllegalArgumentException("Select a display block");
        }
        BlockState state = level.getBlockState(first);
        Direction face = state.getValue(DisplayBlock.FACING), right = right(face), up = up(face);
        DisplayBounds bounds = DisplayBounds.between(first, second, face);
        List<BlockPos> tiles = bounds.tiles();
        // One tile that is unloaded, of another block, facing differently or lacking a display
        // entity fails the whole rectangle.
        for (BlockPos pos : tiles) {
            if (!level.hasChunkAt(pos) || level.getBlockState(pos).getBlock() != state.getBlock()
                    || level.getBlockState(pos).getValue(DisplayBlock.FACING) != face
                    || !(level.getBlockEntity(pos) instanceof DisplayEntity)) {
                throw new IllegalArgumentException("Fill the rectangle with display blocks of the same type and facing");
            }
        }
        return new Surface(face, right, up, tiles, bounds.width(), bounds.height(), bounds.minX(), bounds.maxY(),
                UUID.randomUUID());
    }

    /**
     * Collects the blocks that still belong to an existing display within its recorded bounds.
     * Tiles that no longer match are left out rather than rejected, but an unloaded tile aborts
     * the call.
     */
    public static List<BlockPos> members(ServerLevel level, DisplayEntity selected) {
        DisplayBounds bounds = DisplayBounds.of(selected);
        BlockState state = selected.getBlockState();
        var result = new ArrayList<BlockPos>();
        for (BlockPos pos : bounds.tiles()) {
            if (!level.hasChunkAt(pos)) throw new IllegalArgumentException("Load the overlapping display before replacing it");
            BlockState candidate = level.getBlockState(pos);
            if (candidate.getBlock() == state.getBlock() && candidate.getValue(DisplayBlock.FACING) == bounds.face()
                    && level.getBlockEntity(pos) instanceof DisplayEntity entity
                    && sameDisplay(selected, entity, right(bounds.face()), up(bounds.face()))) result.add(pos);
        }
        return List.copyOf(result);
    }
}
