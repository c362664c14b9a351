// Stand-in for Minecraft's KeyEvent: a GLFW key with its modifier keys.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
    public static final int ESCAPE = 256, V = 86, CONTROL = 2;

    public boolean isEscape() { return key == ESCAPE; }
    public boolean isPaste() { return key == V && (modifiers & CONTROL) != 0; }
}
