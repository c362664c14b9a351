/*
 * Builds opaque ARGB colors from OKLCH step tokens and measures the contrast between two colors.
 * Lightness steps 1 to 9 map to 0.1 to 0.9, and chroma steps 0 to 10 are tenths of the largest
 * chroma that stays inside sRGB for that lightness and hue, found by bisection. The neutral ramp
 * is computed once with zero chroma.
 */
package dev.imageblock.display.client;

import java.util.List;
import java.util.stream.IntStream;

/** OKLCH to sRGB color tokens and contrast helpers. */
public final class StudioColors {
  /**
   * Nine grays, where index 0 holds lightness step 1.
   */
  private static final List<Integer> NEUTRALS = IntStream.rangeClosed(1, 9)
      .mapToObj(step -> oklch(step, 0, 0.0)).toList();

  private StudioColors() {}

  public static int neutral(int lightnessStep) {
    if (lightnessStep < 1 || lightnessStep > 9) throw new IllegalArgumentException("Invalid OKLCH lightness step");
    return NEUTRALS.get(lightnessStep - 1);
  }

  /** Converts a lightness/chroma step token to sRGB, scaling chroma by the largest in-gamut chroma for that lightness and hue. */
  public static int oklch(int lightnessStep, int chromaStep, double hueDegrees) {
    if (lightnessStep < 1 || lightnessStep > 9 || chromaStep < 0 || chromaStep > 10 || !Double.isFinite(hueDegrees))
      throw new IllegalArgumentException("Invalid OKLCH token");
    var l = lightnessStep / 10.0;
    var h = Math.toRadians(hueDegrees);
    var low = 0.0;
    var high = 0.5;
    // Each of the 24 halvings of [0, 0.5] keeps low on a tested in-gamut chroma, leaving a gap
    // below about 3e-8.
    for (var i = 0; i < 24; i++) {
      var c = (low + high) / 2.0;
      var rgb = linear(l, c, h);
      if (inGamut(rgb)) low = c;
      else high = c;
    }
    // For example, chroma step 5 uses half of the maximum in-gamut chroma, and step 0 gives a gray
    // whatever the hue.
    var rgb = linear(l, low * chromaStep / 10.0, h);
    return 0xff000000 | (channel(rgb[0]) << 16) | (channel(rgb[1]) << 8) | channel(rgb[2]);
  }

  private static boolean inGamut(double[] rgb) {
    for (var value : rgb)
      if (value < 0 || value > 1) return false;
    return true;
  }

  /**
   * Converts OKLab to linear sRGB: a and b come from polar chroma and hue, the three intermediate
   * values are cubed, and then the matrix is applied.
   */
  private static double[] linear(double l, double c, double h) {
    var a = c * Math.cos(h);
    var b = c * Math.sin(h);
    var x = l + 0.3963377774 * a + 0.2158037573 * b;
    var y = l - 0.1055613458 * a - 0.0638541728 * b;
    var z = l - 0.0894841775 * a - 1.2914855480 * b;
    x = x * x * x;
    y = y * y * y;
    z = z * z * z;
    return new double[] {
        4.0767416621 * x - 3.3077115913 * y + 0.2309699292 * z,
        -1.2684380046 * x + 2.6097574011 * y - 0.3413193965 * z,
        -0.0041960863 * x - 0.7034186147 * y + 1.7076147010 * z
    };
  }
  private static int channel(double v) {
    // Applies the sRGB transfer curve; the clamp absorbs small rounding just outside [0, 1].
    var gamma = v <= 0.0031308 ? 12.92 * v : 1.055 * Math.pow(v, 1 / 2.4) - 0.055;
    return (int) Math.round(255 * Math.clamp(gamma, 0, 1));
  }
  public static double contrast(int a, int b) {
    var la = luminance(a);
    var lb = luminance(b);
    // The ratio is symmetric and runs from 1 up to 21, for example white against black gives 1.05
    // / 0.05 = 21.
    return (Math.max(la,lb)+0.05)/(Math.min(la,lb)+0.05);
  }
  private static double luminance(int rgb) {
    // The alpha bits are ignored, and only the low 24 bits take part.
    return .2126*linearChannel(rgb>>16&255)+.7152*linearChannel(rgb>>8&255)+.0722*linearChannel(rgb&255);
  }
  private static double linearChannel(int v) {
    var x=v/255.0;
    return x<=.04045?x/12.92:Math.pow((x+.055)/1.055,2.4);
  }
}
