/*
 * Immutable audio options for a display: volume as 0 to 100 percent, exposed as a 0 to 1 gain, and
 * a hearing range in blocks where 0 means automatic.
 */
package dev.imageblock.display;

public record AudioSettings(int volumePercent, int rangeBlocks) {
  public static final int DEFAULT_RANGE = 96;
  public static final int MIN_RANGE = 4;
  public static final int MAX_RANGE = 256;
  public static final AudioSettings DEFAULT = new AudioSettings(100, 0);

  /**
   * Range 0 passes as the automatic marker even though it is below MIN_RANGE.
   */
  public AudioSettings {
    if (volumePercent < 0 || volumePercent > 100 ||
        rangeBlocks != 0 && (rangeBlocks < MIN_RANGE || rangeBlocks > MAX_RANGE))
      throw new IllegalArgumentException("Invalid display audio settings");
  }

  public boolean automaticRange() {
    return rangeBlocks == 0;
  }

  public int distance() {
    // Example: automatic range resolves to 96 blocks.
    return automaticRange() ? DEFAULT_RANGE : rangeBlocks;
  }

  public float gain() {
    return volumePercent / 100F;
  }
}
