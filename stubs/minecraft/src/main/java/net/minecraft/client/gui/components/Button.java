// Stand-in for Minecraft's Button: runs its action when pressed.
package net.minecraft.client.gui.components;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class Button extends AbstractWidget {
    private final OnPress onPress;

    /**
     * The narration argument is dropped here, while Minecraft's Button uses it to build its
     * narrated message.
     */
    protected Button(int x, int y, int width, int height, Component message, OnPress onPress, CreateNarration narration) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    public void onPress() { onPress.onPress(this); }

    @Override public void onClick(double mouseX, double mouseY) { onPress(); }

    @Override protected final void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        extractContents(graphics, mouseX, mouseY, partial);
    }

    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        graphics.text(Minecraft.getInstance().font, getMessage(), getX() + 4, getY() + (getHeight() - 8) / 2, 0xFFFFFFFF, true);
    }

    @Override public String describe() { return "button \"" + getMessage().getString() + "\"" + (active ? "" : " (inactive)"); }

    public interface OnPress {
        void onPress(Button button);
    }

    public interface CreateNarration {
        Component createNarrationMessage(Supplier<Component> message);
    }
}
