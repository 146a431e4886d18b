/*
 * Declares a paintable item with size, anchor and point transform.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Drawable2 {
  void paint(Graphics g, int x, int y);
  int getWidth();
  int getHeight();
  int getAnchor();
  int[] transform(int[] inPoint);
}
