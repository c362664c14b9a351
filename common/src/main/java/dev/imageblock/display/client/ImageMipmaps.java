/*
 * Builds mipmap chains for display images. levels and bytes size a full chain, next halves one
 * image, and square pads a non-square image so its chain stays even. Downsampling averages in
 * linear light using two lookup tables built once in the static block, and converts back to sRGB
 * only when packing each output pixel. Fully opaque images with even sides take a 2x2 fast path,
 * while the rest use proportional boxes and, when any pixel is translucent, alpha-weighted colors.
 */
package dev.imageblock.display.client;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Arrays;

public final class ImageMipmaps {
    // sRGB byte -> linear value
    private static final float[] LINEAR = new float[256];
    // linear value quantized to 1/4096 -> sRGB byte
    private static final int[] SRGB = new int[4096 + 1];

    static {
        // Standard sRGB decoding, so every 8-bit channel value maps to a linear value in 0..1.
        for (int i = 0; i < 256; i++) {
            float s = i / 255f;
            LINEAR[i] = s <= 0.04045f ? s / 12.92f : (float) Math.pow((s + 0.055f) / 1.055f, 2.4);
        }

        // The extra entry lets index 4096 hold linear 1.0, which matches the upper clamp in
        // encoded.
        for (int i = 0; i < SRGB.length; i++) {
            double s = i / 4096.0;
            SRGB[i] = (int) Math.round(255.0 * (s <= 0.0031308 ? s * 12.92 : (1.055 * Math.pow(s, 1.0 / 2.4)) - 0.055));
        }
    }

    public static int levels(int width, int height) {
        if (width < 1 || height < 1) {
            throw new IllegalArgumentException("Positive texture dimensions required");
        }

        // Bit length of the longer side, that is floor(log2)+1; for example 100x40 gives 7 levels:
        // 100, 50, 25, 12, 6, 3, 1.
        return 32 - Integer.numberOfLeadingZeros(Math.max(width, height));
    }

    public static long bytes(int width, int height) {
        long bytes = 0;
        int count = levels(width, height);

        for (int level = 0; level < count; level++) {
            // Four bytes per ARGB texel; for example 4x2 sums 32 + 8 + 4 = 44 bytes over its 3
            // levels.
            bytes += (long) width * height * 4L;
            // Sides halve with floor but never drop below 1, the same rule next and downsample
            // use.
            width = Math.max(1, width / 2);
            height = Math.max(1, height / 2);
        }

        return bytes;
    }

    public static BufferedImage next(BufferedImage source) {
        int sw = source.getWidth();
        int sh = source.getHeight();
        int w = Math.max(1, sw / 2);
        int h = Math.max(1, sh / 2);
        // getRGB yields packed non-premultiplied ARGB whatever the source image type is.
        int[] input = source.getRGB(0, 0, sw, sh, null, 0, sw);
        BufferedImage result = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        // Writes straight into the result's backing int array, which TYPE_INT_ARGB provides.
        int[] output = ((DataBufferInt) result.getRaster().getDataBuffer()).getData();
        downsample(input, sw, sh, output, w, h);
        return result;
    }

    static int[] downsample(int[] input, int width, int height) {
        int w = Math.max(1, width / 2);
        int h = Math.max(1, height / 2);
        int[] output = new int[w * h];
        downsample(input, width, height, output, w, h);
        return output;
    }

    private static void downsample(int[] input, int sw, int sh, int[] output, int w, int h) {
        boolean opaque = true;

        // A single pixel with alpha below 255 moves the whole image onto the weighted path.
        for (int color : input) {
            if (color >>> 24 != 255) {
                opaque = false;
                break;
            }
        }

        // Fast path: fully opaque image with exact 2x2 boxes
        if (opaque && sw == w * 2 && sh == h * 2) {
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int at = y * 2 * sw + x * 2;
                    int a = input[at];
                    int b = input[at + 1];
                    int c = input[at + sw];
                    int d = input[at + sw + 1];
                    float red = LINEAR[a >>> 16 & 255];
                    red += LINEAR[b >>> 16 & 255];
                    red += LINEAR[c >>> 16 & 255];
                    red += LINEAR[d >>> 16 & 255];
                    float green = LINEAR[a >>> 8 & 255];
                    green += LINEAR[b >>> 8 & 255];
                    green += LINEAR[c >>> 8 & 255];
                    green += LINEAR[d >>> 8 & 255];
                    float blue = LINEAR[a & 255];
                    blue += LINEAR[b & 255];
                    blue += LINEAR[c & 255];
                    blue += LINEAR[d & 255];
                    // Alpha is fixed at 255 because this path runs only when every input pixel is
                    // opaque.
                    output[y * w + x] = 255 << 24 | encoded(red / 4f) << 16 | encoded(green / 4f) << 8 | encoded(blue / 4f);
                }
            }

            return;
        }

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Box bounds use integer proportions, so odd sizes give uneven boxes; for example
                // width 5 down to 2 covers columns 0..1 and then 2..4.
                int x0 = x * sw / w;
                int x1 = (x + 1) * sw / w;
                int y0 = y * sh / h;
                int y1 = (y + 1) * sh / h;
                int count = (x1 - x0) * (y1 - y0);
                float alpha = 0f;
                float red = 0f;
                float green = 0f;
                float blue = 0f;

                if (opaque) {
                    // With full opacity the alpha sum equals the pixel count, so the shared
                    // division below becomes a plain average.
                    alpha = count;

                    for (int sy = y0; sy < y1; sy++) {
                        for (int sx = x0; sx < x1; sx++) {
                            int color = input[sy * sw + sx];
                            red += LINEAR[color >>> 16 & 255];
                            green += LINEAR[color >>> 8 & 255];
                            blue += LINEAR[color & 255];
                        }
                    }
                } else {
                    // Weight colors by alpha so transparent pixels don't bleed into the result
                    for (int sy = y0; sy < y1; sy++) {
                        for (int sx = x0; sx < x1; sx++) {
                            int color = input[sy * sw + sx];
                            float a = (color >>> 24) / 255f;
                            alpha += a;
                            red += LINEAR[color >>> 16 & 255] * a;
                            green += LINEAR[color >>> 8 & 255] * a;
                            blue += LINEAR[color & 255] * a;
                        }
                    }
                }

                // Mean coverage over the box; for example two pixels at alpha 255 and two at 0
                // give 0.5 * 255, rounded to 128.
                int a = Math.round(alpha / count * 255f);

                // A fully transparent box keeps the zero the fresh array starts with, which also
                // avoids dividing by zero alpha.
                if (alpha > 0f) {
                    output[y * w + x] = a << 24
                            | encoded(red / alpha) << 16
                            | encoded(green / alpha) << 8
                            | encoded(blue / alpha);
                }
            }
        }
    }

    public static BufferedImage square(BufferedImage source) {
        int w = source.getWidth();
        int h = source.getHeight();
        int side = Math.max(w, h);

        // An image that is already square is returned as the same object, not a copy.
        if (w == h) {
            return source;
        }

        // Pad to a square by repeating the last column and the last row
        BufferedImage result = new BufferedImage(side, side, BufferedImage.TYPE_INT_ARGB);
        int[] input = source.getRGB(0, 0, w, h, null, 0, w);
        int[] output = ((DataBufferInt) result.getRaster().getDataBuffer()).getData();

        for (int y = 0; y < h; y++) {
            System.arraycopy(input, y * w, output, y * side, w);
            // Fills the rest of the row with that row's last pixel.
            Arrays.fill(output, y * side + w, (y + 1) * side, input[(y + 1) * w - 1]);
        }

        for (int y = h; y < side; y++) {
            // Copies the finished last source row, padding included, into every remaining row.
            System.arraycopy(output, (h - 1) * side, output, y * side, side);
        }

        return result;
    }

    private static int encoded(float linear) {
        // Rounds to the nearest 1/4096 step and clamps, so float sums slightly outside 0..1 still
        // index the table.
        return SRGB[Math.clamp(Math.round(linear * 4096f), 0, 4096)];
    }

    private ImageMipmaps() {
    }
}
