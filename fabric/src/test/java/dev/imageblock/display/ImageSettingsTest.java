/*
 * Checks ImageSettings.mapping against fixed expected values for each fit mode, and checks that
 * out-of-range settings are rejected at construction.
 */
package dev.imageblock.display;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class ImageSettingsTest {
  /**
   * Only fit, focusX and zoom vary; the other three arguments stay fixed at false, true and .5F.
   */
  private static ImageSettings settings(ImageSettings.Fit fit, float focusX, float zoom) {
    return new ImageSettings(fit, false, true, focusX, .5F, zoom);
  }

  @Test
  void containLetterboxesKeepingTheImageRatio() {
    // A 2:1 image on a square display keeps its ratio by using only the middle half vertically,
    // .25 to .75.
    assertEquals(new ImageSettings.Mapping(0, .25F, 1, .75F, 0, 0, 1, 1),
        settings(ImageSettings.Fit.CONTAIN, .5F, 1).mapping(200, 100, 1, 1));
    assertEquals(new ImageSettings.Mapping(.25F, 0, .75F, 1, 0, 0, 1, 1),
        settings(ImageSettings.Fit.CONTAIN, .5F, 1).mapping(100, 100, 2, 1));
  }

  @Test
  void coverFillsAndCropsAroundTheFocusWithZoom() {
    assertEquals(new ImageSettings.Mapping(0, 0, 1, 1, .25F, 0, .75F, 1),
        settings(ImageSettings.Fit.COVER, .5F, 1).mapping(200, 100, 1, 1));
    assertEquals(new ImageSettings.Mapping(0, 0, 1, 1, 0, 0, .5F, 1),
        settings(ImageSettings.Fit.COVER, 0, 1).mapping(200, 100, 1, 1));
    // Zoom 2 halves the 0.5-wide window to 0.25 and centres it on .75, giving .625 to .875. The
    // height halves to .25 to .75 around the fixed .5.
    assertEquals(new ImageSettings.Mapping(0, 0, 1, 1, .625F, .25F, .875F, .75F),
        settings(ImageSettings.Fit.COVER, .75F, 2).mapping(200, 100, 1, 1));
  }

  @Test
  void stretchFillsTheDisplay() {
    assertEquals(new ImageSettings.Mapping(0, 0, 1, 1, 0, 0, 1, 1),
        settings(ImageSettings.Fit.STRETCH, .5F, 1).mapping(300, 100, 1, 4));
  }

  @Test
  void invalidSettingsAreRejected() {
    // Each case breaks a different rule: zoom below 1, focus above 1, a NaN focus and a null fit.
    assertThrows(IllegalArgumentException.class, () -> settings(ImageSettings.Fit.COVER, .5F, .5F));
    assertThrows(IllegalArgumentException.class, () -> settings(ImageSettings.Fit.COVER, 1.5F, 1));
    assertThrows(IllegalArgumentException.class, () -> settings(ImageSettings.Fit.COVER, Float.NaN, 1));
    assertThrows(IllegalArgumentException.class, () -> settings(null, .5F, 1));
  }
}
