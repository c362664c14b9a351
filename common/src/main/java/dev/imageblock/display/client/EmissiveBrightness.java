/*
 * Holds a brightness percent from 0 to 100, rejecting other values, and turns it into an opaque
 * grey ARGB tint; 50 gives 0xFF808080.
 */
package dev.imageblock.display.client;

public record EmissiveBrightness(int percent) {
	public static final EmissiveBrightness DEFAULT = new EmissiveBrightness(100);

	public EmissiveBrightness {
		if (percent < 0 || percent > 100) throw new IllegalArgumentException("Brightness must be between 0 and 100");
	}

	public int color() {
		int channel = Math.round(percent * 255f / 100f);
		return 0xFF000000 | channel << 16 | channel << 8 | channel;
	}
}
