/*
 * Keeps a static table of active effects that are drawn and ticked together. The order follows the
 * Hashtable's enumeration, not the order in which effects were inserted.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class Overlay {
    public static Hashtable activeEffects = new Hashtable();

    public static void draw(Graphics g) {
        Enumeration e = activeEffects.elements();
        while (e.hasMoreElements()) {
            Drawable effect = (Drawable) e.nextElement();
            effect.paint(g);
        }
    }

    public static void update() {
        Enumeration e = activeEffects.elements();
        while (e.hasMoreElements()) {
            Drawable effect = (Drawable) e.nextElement();
            effect.tick();
        }
    }
}
