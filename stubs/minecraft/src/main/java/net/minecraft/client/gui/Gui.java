// Stand-in for Minecraft's Gui: the open screen, the window's GUI size and the HUD.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class Gui {
    public final Hud hud = new Hud();
    private final Minecraft minecraft;
    private Screen screen;
    private int width = 960, height = 540;

    public Gui(Minecraft minecraft) { this.minecraft = minecraft; }

    public Screen screen() { return screen; }

    public void setScreen(Screen next) {
        if (screen != null && screen != next) screen.removed();
        screen = next;
        if (next != null) next.init(minecraft, width, height);
    }

    public int width() { return width; }
    public int height() { return height; }

    /** Resizes the window; the open screen is laid out again. */
    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        if (screen != null) screen.init(minecraft, width, height);
    }

    public static final class Hud {
        /** F1 hides the HUD in the game; the session never presses it. */
        public boolean isHidden() { return false; }
    }
}
