// Stand-in for Minecraft's EditBox: a one-line text field.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private Component hint;
    private int maxLength = 32, textColor = 0xFFE0E0E0, uneditableColor = 0xFF707070;
    private boolean editable = true;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() { return value; }
    public void setValue(String text) { value = text.length() > maxLength ? text.substring(0, maxLength) : text; }
    public void setMaxLength(int length) { maxLength = length; setValue(value); }
    public void setHint(Component hint) { this.hint = hint; }
    /**
     * This and setTextShadow ignore their argument here, while Minecraft's EditBox draws or hides
     * its border and text shadow.
     */
    public void setBordered(boolean bordered) {}
    public void setTextShadow(boolean shadow) {}
    public void setTextColor(int color) { textColor = color; }
    public void setTextColorUneditable(int color) { uneditableColor = color; }
    public void setEditable(boolean editable) { this.editable = editable; }
    public boolean isEditable() { return editable; }

    /** Types text at the end, as the keyboard does. */
    public void insertText(String text) {
        // Always appends at the end here, while Minecraft's EditBox inserts at the cursor and
        // replaces any selection.
        if (editable) setValue(value + text);
    }

    @Override public void onClick(double mouseX, double mouseY) { setFocused(true); }

    @Override protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        if (!value.isEmpty()) graphics.text(font, Component.literal(value), getX(), getY(), editable ? textColor : uneditableColor, false);
        else if (hint != null && !isFocused()) graphics.text(font, hint, getX(), getY(), uneditableColor, false);
    }

    @Override public String describe() {
        return "field \"" + getMessage().getString() + "\" text \"" + value + "\"" + (editable ? "" : " (read-only)");
    }
}
