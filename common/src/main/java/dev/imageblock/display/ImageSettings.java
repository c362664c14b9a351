/*
 * Validates a display's image options and turns them, with image and display sizes, into a
 * Mapping: CONTAIN shrinks the placed rectangle, COVER shrinks the uv window around the focus,
 * STRETCH fills both.
 */
package dev.imageblock.display;

public record ImageSettings(Fit fit, boolean rgb, boolean emissive, float focusX, float focusY, float zoom) {
  public enum Fit { CONTAIN, COVER, STRETCH }

  public static final ImageSettings DEFAULT = new ImageSettings(Fit.CONTAIN, false, true, .5F, .5F, 1F);

  /** Where the image lies on the display (fractions 0..1) and which part of the image (uv 0..1) shows. */
  public record Mapping(float left, float top, float right, float bottom, float u0, float v0, float u1, float v1) {}

  public ImageSettings {
    if (fit == null || !(focusX >= 0 && focusX <= 1) || !(focusY >= 0 && focusY <= 1) || !(zoom >= 1) || !Float.isFinite(zoom))
      throw new IllegalArgumentException("Invalid image settings");
  }

  public Mapping mapping(int imageWidth, int imageHeight, int blocksWide, int blocksHigh) {
    if (imageWidth < 1 || imageHeight < 1 || blocksWide < 1 || blocksHigh < 1)
      throw new IllegalArgumentException("Positive image and display sizes required");
    // Image aspect over display aspect: a 200x100 image on a 1x1 display gives 2, so CONTAIN spans
    // the full width and rows 0.25 to 0.75.
    float ratio = (float) imageWidth / imageHeight * blocksHigh / blocksWide;
    return switch (fit) {
      case STRETCH -> new Mapping(0, 0, 1, 1, 0, 0, 1, 1);
      case CONTAIN -> ratio > 1
          ? new Mapping(0, (1 - 1 / ratio) / 2, 1, (1 + 1 / ratio) / 2, 0, 0, 1, 1)
          : new Mapping((1 - ratio) / 2, 0, (1 + ratio) / 2, 1, 0, 0, 1, 1);
      case COVER -> {
        float width = Math.min(1, 1 / ratio) / zoom, height = Math.min(1, ratio) / zoom;
        // Clamping keeps the window inside the image; at ratio 2, zoom 1 and focus 0.5 the window
        // is 0.5 wide and u runs 0.25 to 0.75.
        float u0 = Math.clamp(focusX - width / 2, 0, 1 - width), v0 = Math.clamp(focusY - height / 2, 0, 1 - height);
        yield new Mapping(0, 0, 1, 1, u0, v0, u0 + width, v0 + height);
      }
    };
  }
}
