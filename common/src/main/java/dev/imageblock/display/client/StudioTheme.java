/*
 * Gives client screens a flat neutral-gray style. It holds color constants from the StudioColors
 * ramp, factories for buttons and text fields that draw their own fills and outlines, and an
 * abstract slider base. Buttons and sliders share control for background, border and focus ring.
 * Every label drawn is shortened with fit to the widget width minus 12 pixels of padding.
 */
package dev.imageblock.display.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

/** Flat neutral widget styling. */
public final class StudioTheme {
  /**
   * Steps run from darkest (1) to lightest (9), so INPUT is the darkest fill, TEXT is the
   * lightest, and ACCENT is the same color as TEXT.
   */
  public static final int BACKGROUND=StudioColors.neutral(2), PANEL=StudioColors.neutral(3), INPUT=StudioColors.neutral(1);
  public static final int TEXT=StudioColors.neutral(9), MUTED=StudioColors.neutral(8), ACCENT=TEXT;
  public static final int BORDER=StudioColors.neutral(6), DISABLED=StudioColors.neutral(7);
  public enum Role { NORMAL, SELECTED, PRIMARY, DESTRUCTIVE }

  /** Creates a flat themed button whose tooltip repeats its label. */
  public static Button button(int x,int y,int width,int height,String label,Runnable action,Role role) {
    // The narration lambda returns the default narration unchanged.
    Button button=new Button(x,y,width,height,Component.literal(label),ignored->action.run(), s->s.get()) {
      @Override protected void extractContents(GuiGraphicsExtractor g,int mx,int my,float partial) {
        control(g,getX(),getY(),getWidth(),getHeight(),active,isHoveredOrFocused(),isFocused(),role);
        Font font=Minecraft.getInstance().font;
        // Brackets mark the selected button in its text as well as in its fill.
        String text=role==Role.SELECTED?"["+getMessage().getString()+"]":getMessage().getString();
        text=fit(text,getWidth()-12);
        // Primary and selected buttons have light fills (steps 8–9 and 6), so their labels use the
        // dark INPUT color to keep contrast.
        int color=!active?DISABLED:(role==Role.PRIMARY||role==Role.SELECTED)?INPUT:TEXT;
        // Vertical centering assumes text 8 pixels high.
        g.text(font,Component.literal(text),getX()+(getWidth()-font.width(text))/2,getY()+(getHeight()-8)/2,color,false);
      }
    };
    button.setTooltip(Tooltip.create(Component.literal(label+(role==Role.SELECTED?" (selected)":""))));
    return button;
  }
  static void control(GuiGraphicsExtractor g,int x,int y,int w,int h,boolean active,boolean hot,boolean focused,Role role) {
    // Fill priority is inactive, then primary, then selected, then normal, and hovering or focus
    // lightens the primary and normal fills by one step.
    int bg=!active?BACKGROUND:role==Role.PRIMARY?StudioColors.neutral(hot?9:8):role==Role.SELECTED?BORDER:StudioColors.neutral(hot?4:3);
    g.fill(x,y,x+w,y+h,bg);
    g.outline(x,y,w,h,active?StudioColors.neutral(hot?7:6):StudioColors.neutral(4));
    // The focus ring sits 2 pixels outside the widget bounds.
    if(focused)g.outline(x-2,y-2,w+4,h+4,TEXT);
  }
  public static EditBox field(int x,int y,int width,int height,String name,String initial,int max) {
    // The text area is inset by 6 pixels on each side, and the override paints its frame 6 pixels
    // out, so the outer size matches the width and height requested.
    EditBox box=new EditBox(Minecraft.getInstance().font,x+6,y+6,width-12,height-12,Component.literal(name)) {
      @Override public void extractWidgetRenderState(GuiGraphicsExtractor g,int mx,int my,float partial){g.fill(getX()-6,getY()-6,getRight()+6,getBottom()+6,INPUT);g.outline(getX()-6,getY()-6,getWidth()+12,getHeight()+12,isFocused()?TEXT:BORDER);super.extractWidgetRenderState(g,mx,my,partial);}
    };
    // The built-in border is turned off because the override draws its own frame.
    box.setBordered(false);
    box.setTextShadow(false);
    box.setTextColor(TEXT);
    box.setTextColorUneditable(DISABLED);
    box.setMaxLength(max);
    box.setValue(initial);
    return box;
  }
  public abstract static class Slider extends AbstractSliderButton {
    protected Slider(int x,int y,int width,int height,double value){super(x,y,width,height,Component.empty(),value);}
    @Override public void extractWidgetRenderState(GuiGraphicsExtractor g,int mx,int my,float partial) {
      control(g,getX(),getY(),getWidth(),getHeight(),active,isHoveredOrFocused(),isFocused(),Role.NORMAL);
      // The track is inset 6 pixels at the sides and drawn as a 2-pixel bar 6 pixels above the
      // bottom edge.
      int track=getX()+6,bottom=getY()+getHeight()-6,len=getWidth()-12;
      g.fill(track,bottom,track+len,bottom+2,INPUT);
      g.fill(track,bottom,track+(int)Math.round(len*value),bottom+2,active?MUTED:DISABLED);
      // The thumb is 4 pixels wide, so it moves over len-4 to stay inside the track; for a width
      // of 100, len is 88 and at value 1 the thumb spans track+84 to track+88.
      int thumb=track+(int)Math.round((len-4)*value);
      g.fill(thumb,bottom-1,thumb+4,bottom+3,active?TEXT:MUTED);
      Font font=Minecraft.getInstance().font;
      String text=fit(getMessage().getString(),getWidth()-12);
      g.text(font,Component.literal(text),getX()+(getWidth()-font.width(text))/2,getY()+5,active?TEXT:DISABLED,false);
      handleCursor(g);
    }
  }
  public static void card(GuiGraphicsExtractor g,int x,int y,int width,int height) {
    g.fill(x,y,x+width,y+height,BACKGROUND);
  }
  public static String fit(String text,int width){
    Font font=Minecraft.getInstance().font;
    if(font.width(text)<=width)return text;
    // Leaves room for the ellipsis, and widths narrower than the ellipsis clamp to zero, giving
    // just "...".
    return font.plainSubstrByWidth(text,Math.max(0,width-font.width("..."))) + "...";
  }
  private StudioTheme(){}
}
