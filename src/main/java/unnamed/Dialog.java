package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A text button: its text centred in the widget. The title names it and is not shown.
 */
public final class Dialog extends TextItem {
  public Dialog(Session owner, int[] state, String title, String text) {
    // Only the text reaches TextItem, and the title is not kept.
    super(owner, state, text);
    horizontalAnchor = Graphics.HCENTER;
    verticalAnchor = Graphics.VCENTER;
  }
}
