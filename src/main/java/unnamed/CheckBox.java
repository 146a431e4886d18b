/*
 * Selectable widget of kind 5 that draws a square box beside its label, filled when attribute 65
 * is nonzero. The constructor starts it unchecked and sizes it to the label's width and the font
 * height.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CheckBox
  extends Widget2
{
  public CheckBox(Session session, int[] state, String name, String label)
  {
    super(session, state);
    setKind(5);
    state[65] = 0;
    setSelectable(true);
    this.label = label;

    setSize(FontUtils.getStringWidth(this.label), FontUtils.getFontHeight());
  }
  
  public final void drawContent(Graphics g)
  {
    super.drawContent(g);
    computeAbsolutePosition(Widget2.tmpOffset);
    fillInnerBounds(tmpRect);

    // The inner bounds are relative to the widget, so the absolute offset is added before drawing.
    tmpRect.left = ((short)(tmpRect.left + Widget2.tmpOffset.x));
    tmpRect.top = ((short)(tmpRect.top + Widget2.tmpOffset.y));
    g.setColor(state[FILL_COLOR]);
    // The box side comes from the inner height, so a taller widget draws a larger box; the fill
    // sits inside the outline.
    g.drawRect(tmpRect.left + 1, tmpRect.top + 1, tmpRect.height - 2, tmpRect.height - 2);

    // attribute 65 holds the checked state
    if (state[65] != 0) {
      g.fillRect(tmpRect.left + 3, tmpRect.top + 3, tmpRect.height - 5, tmpRect.height - 5);
    }
    if ((label != null) && (label.length() > 0)) {
      FontUtils.drawTextInBox(g, label, tmpRect, Graphics.HCENTER, Graphics.TOP);
    }
  }
  
  private String label;
}
