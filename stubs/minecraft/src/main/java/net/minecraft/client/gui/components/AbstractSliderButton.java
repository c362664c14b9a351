// Stand-in for Minecraft's AbstractSliderButton: a value from 0 to 1 set by dragging.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    /** Sets the value as dragging the handle does. */
    public void setValue(double next) {
        double old = value;
        value = Math.clamp(next, 0, 1);
        if (old != value) applyValue();
        updateMessage();
    }

    @Override public void onClick(double mouseX, double mouseY) { onDrag(mouseX, mouseY); }

    @Override public void onDrag(double mouseX, double mouseY) { setValue((mouseX - (getX() + 4)) / (getWidth() - 8)); }

    @Override public String describe() {
        return "slider \"" + getMessage().getString() + "\" value " + String.format(java.util.Locale.ROOT, "%.3f", value) + (active ? "" : " (inactive)");
    }
}
