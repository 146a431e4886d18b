package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CheckBox
  extends Widget2
{
  public CheckBox(Session session, int[] style, String name, String label)
  {
    super(session, style);
    setStyle(5);
    // Attribute 65 holds the checked state and starts unchecked.
    attributes[65] = 0;
    setSelectable(true);
    this.label = label;

    setSize(FontUtils.getStringWidth(this.label), FontUtils.getFontHeight());
  }
  
  public final void paint(Graphics g)
  {
    super.paint(g);
    // The shared offset is read first, then the box's own bounds, and the two origins are summed
    // for drawing.
    setBounds(Widget2.offset);
    setBounds(bounds);

    bounds.originX = ((short)(bounds.originX + Widget2.offset.originX));
    bounds.originY = ((short)(bounds.originY + Widget2.offset.originY));
    g.setColor(attributes[25]);
    // The box is a square sized by the height, and the fill sits two pixels inside the outline.
    g.drawRect(bounds.originX + 1, bounds.originY + 1, bounds.height - 2, bounds.height - 2);

    // attribute 65 holds the checked state
    if (attributes[65] != 0) {
      g.fillRect(bounds.originX + 3, bounds.originY + 3, bounds.height - 5, bounds.height - 5);
    }
    if ((label != null) && (label.length() > 0)) {
      FontUtils.drawTextInBox(g, label, bounds, 1, Graphics.TOP);
    }
  }
  
  private String label;
}
