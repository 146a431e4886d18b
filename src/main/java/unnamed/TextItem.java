package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Static text in a widget, drawn in the text color inside border and padding.
 */
public class TextItem extends Widget2 {
  private String text;
  // horizontal and vertical Graphics anchors of the text in the widget
  protected int horizontalAnchor = Graphics.LEFT;
  protected int verticalAnchor = Graphics.TOP;

  public TextItem(Session owner, int[] state, String text) {
    super(owner, state);
    this.text = text;
  }

  public final String getText() {
    return text;
  }

  public final void setText(String text) {
    this.text = text;
    invalidate();
  }

  /** The text as drawn. */
  protected String shownText() {
    return text;
  }

  /**
   * Sizes the widget to its text plus border and padding.
   */
  public final void refresh() {
    String s = shownText();
    // A null or empty text still gets one font height, so an empty item keeps the height of a
    // line.
    setSize((s == null ? 0 : FontUtils.getStringWidth(s)) + getBorderLeft() + getBorderRight() + getPaddingLeft() + getPaddingRight(),
        FontUtils.getFontHeight() + getBorderTop() + getBorderBottom() + getPaddingTop() + getPaddingBottom());
  }

  public void drawContent(Graphics g) {
    // The base drawing runs first, so the widget is drawn even when there is no text to draw.
    super.drawContent(g);
    String s = shownText();
    if (s == null || s.length() == 0) return;
    // The inner bounds are relative to the widget; adding the absolute offset moves them to screen
    // coordinates before drawing.
    computeAbsolutePosition(tmpOffset);
    fillInnerBounds(tmpRect);
    tmpRect.left += tmpOffset.x;
    tmpRect.top += tmpOffset.y;
    g.setColor(getTextColor());
    FontUtils.drawTextInBox(g, s, tmpRect, horizontalAnchor, verticalAnchor);
  }
}
