/*
 * Turns an image into square texture data with a full mipmap chain, optionally expanding each
 * pixel into a 3 by 3 block of channel-weighted subpixels. `prepare` pads the image to a square,
 * asks `ImageMipmaps` for each smaller level, and stores every level with red and blue swapped.
 * `rgb` builds the same subpixel layout as a plain image, without padding or mipmaps. Callers read
 * sizes through the accessors and upload each level with `copyLevel`.
 */
package dev.imageblock.display.client;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Channel-mask texture data with precomputed mipmap levels. Immutable once prepared.
 */
public final class PreparedTexture {
    /**
     * Lookup table of scaled channel values. Mode 0 keeps the value, mode 1 scales by 0.82, mode 2
     * by 0.94, and mode 3 by both, e.g. 200 becomes 200, 164, 188 and 154.
     */
    private static final int[][] CHANNEL = new int[4][256];

    static {
        for (int value = 0; value < 256; value++) {
            for (int mode = 0; mode < 4; mode++) {
                CHANNEL[mode][value] = Math.round(value
                        * (mode >= 2 ? 0.94f : 1.0f) * (mode % 2 == 0 ? 1.0f : 0.82f));
            }
        }
    }

    private final int width;
    private final int height;
    private final List<int[]> levels;

    private PreparedTexture(int width, int height, List<int[]> levels) {
        this.width = width;
        this.height = height;
        // `List.copyOf` makes the level list unmodifiable; the arrays inside are not exposed apart
        // from being copied out by `copyLevel`.
        this.levels = List.copyOf(levels);
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    /**
     * The padded square side of level 0; width and height stay the unpadded output size.
     */
    public int side() {
        return Math.max(width, height);
    }

    public int levels() {
        return levels.size();
    }

    /**
     * Size is computed from the padded square, not from the unpadded width and height.
     */
    public long bytes() {
        return ImageMipmaps.bytes(side(), side());
    }

    /**
     * Writes the whole level into the buffer, which needs at least side * side remaining ints for
     * level 0, a quarter of that for level 1, and so on.
     */
    public void copyLevel(int level, IntBuffer destination) {
        destination.put(levels.get(level));
    }

    /**
     * For rgb, each source pixel becomes three columns, one per channel, where that channel keeps
     * full strength and the others are scaled. The middle row copies the top row, and the bottom
     * row uses the dimmer modes 2 and 3. For example, a 2 by 1 image becomes 6 by 3, padded to a 6
     * by 6 square.
     */
    public static PreparedTexture prepare(BufferedImage pixels, boolean rgb) {
        int imageWidth = pixels.getWidth();
        int imageHeight = pixels.getHeight();
        int factor = rgb ? 3 : 1;
        int outputWidth = imageWidth * factor;
        int outputHeight = imageHeight * factor;
        int side = Math.max(outputWidth, outputHeight);
        int[] input = pixels.getRGB(0, 0, imageWidth, imageHeight, null, 0, imageWidth);
        // Pad to a square, repeating the last column and row into the unused area.
        int[] colors = new int[side * side];
        for (int y = 0; y < imageHeight; y++) {
            int targetRow = y * factor * side;
            if (!rgb) {
                System.arraycopy(input, y * imageWidth, colors, targetRow, imageWidth);
            } else {
                for (int x = 0; x < imageWidth; x++) {
                    int source = input[y * imageWidth + x];
                    int alpha = source & 0xFF000000;
                    int red = source >>> 16 & 0xFF;
                    int green = source >>> 8 & 0xFF;
                    int blue = source & 0xFF;
                    for (int channel = 0; channel < 3; channel++) {
                        int target = targetRow + x * 3 + channel;
                        colors[target] = alpha | CHANNEL[channel == 0 ? 0 : 1][red] << 16
                                | CHANNEL[channel == 1 ? 0 : 1][green] << 8
                                | CHANNEL[channel == 2 ? 0 : 1][blue];
                        colors[target + side * 2] = alpha | CHANNEL[channel == 0 ? 2 : 3][red] << 16
                                | CHANNEL[channel == 1 ? 2 : 3][green] << 8
                                | CHANNEL[channel == 2 ? 2 : 3][blue];
                    }
                }
                // Duplicates the first subpixel row of this source row into the second.
                System.arraycopy(colors, targetRow, colors, targetRow + side, outputWidth);
            }
            // Right padding repeats each row's last pixel out to the square's edge.
            for (int line = 0; line < factor; line++) {
                int row = targetRow + line * side;
                Arrays.fill(colors, row + outputWidth, row + side, colors[row + outputWidth - 1]);
            }
        }
        // Bottom padding copies the last filled row, so sampling past the image edge sees edge
        // colours.
        for (int y = outputHeight; y < side; y++) {
            System.arraycopy(colors, (outputHeight - 1) * side, colors, y * side, side);
        }

        ArrayList<int[]> levels = new ArrayList<>();
        int levelCount = ImageMipmaps.levels(side, side);
        for (int level = 0; level < levelCount; level++) {
            // The next level is downsampled before this level's channels are swapped, so
            // `ImageMipmaps` always reads the original ARGB order.
            int[] next = level + 1 < levelCount
                    ? ImageMipmaps.downsample(colors, side, side) : null;
            // Swap red and blue so each level is stored as ABGR.
            for (int i = 0; i < colors.length; i++) {
                int color = colors[i];
                colors[i] = color & 0xFF00FF00
                        | color >>> 16 & 0xFF
                        | (color & 0xFF) << 16;
            }
            levels.add(colors);
            colors = next;
            // Halves the side for the next level, never below 1.
            side = Math.max(1, side / 2);
        }
        return new PreparedTexture(outputWidth, outputHeight, levels);
    }

    /**
     * Produces the same 3 by 3 subpixel layout as `prepare` with rgb set, written straight into an
     * ARGB image with no square padding, mipmaps or channel swap.
     */
    public static BufferedImage rgb(BufferedImage pixels) {
        int imageWidth = pixels.getWidth();
        int imageHeight = pixels.getHeight();
        int outputWidth = imageWidth * 3;
        int[] input = pixels.getRGB(0, 0, imageWidth, imageHeight, null, 0, imageWidth);
        BufferedImage result = new BufferedImage(
                outputWidth, imageHeight * 3, BufferedImage.TYPE_INT_ARGB);
        int[] output = ((DataBufferInt) result.getRaster().getDataBuffer()).getData();
        for (int y = 0; y < imageHeight; y++) {
            int row = y * 3 * outputWidth;
            for (int x = 0; x < imageWidth; x++) {
                int source = input[y * imageWidth + x];
                int alpha = source & 0xFF000000;
                int red = source >>> 16 & 0xFF;
                int green = source >>> 8 & 0xFF;
                int blue = source & 0xFF;
                for (int channel = 0; channel < 3; channel++) {
                    int target = row + x * 3 + channel;
                    output[target] = alpha | CHANNEL[channel == 0 ? 0 : 1][red] << 16
                            | CHANNEL[channel == 1 ? 0 : 1][green] << 8
                            | CHANNEL[channel == 2 ? 0 : 1][blue];
                    output[target + outputWidth * 2] = alpha | CHANNEL[channel == 0 ? 2 : 3][red] << 16
                            | CHANNEL[channel == 1 ? 2 : 3][green] << 8
                            | CHANNEL[channel == 2 ? 2 : 3][blue];
                }
            }
            System.arraycopy(output, row, output, row + outputWidth, outputWidth);
        }
        return result;
    }
}
