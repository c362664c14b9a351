// Stand-in for Minecraft's FormattedCharSequence: one line of text the Font split off.
package net.minecraft.util;

public record FormattedCharSequence(String text) {}
