/*
 * Queues draw requests as small entries in two static lists and paints them later in one pass.
 * Each add method builds an entry tagged with a kind: 0 for text, 1 for a bar, 2 for a drawable
 * and 3 for a sprite. It appends the entry to the screen list or, when deferred, to the deferred
 * list. drawAll paints every screen entry, then every deferred one, so deferred entries land on
 * top, and it empties both lists after each pass.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class DrawQueue {

	private static Vector screenEntries = new Vector();
	private static Vector deferredEntries = new Vector();

	/**
	 * Selects the branch in drawEntry; a value outside 0 to 3 draws nothing.
	 */
	private int kind;
	private Object payload;
	private int x;
	private int y;
	/**
	 * Text color for kind 0; sprite entries store their frame number here instead.
	 */
	private int color;
	private int shadowColor;
	private boolean outlined;
	private int anchor;

	public static void addText(String text, int x, int y, int color,
			int shadowColor, int anchor, boolean outlined, boolean deferred, int level) {
		DrawQueue entry = new DrawQueue();
		entry.kind = 0;
		entry.payload = text;
		entry.x = x;
		entry.y = y;
		entry.color = color;
		entry.shadowColor = 0;
		entry.anchor = Graphics.BOTTOM | Graphics.LEFT;
		// The shadowColor, anchor and level arguments are not used: a text entry always gets outline
		// color 0 and anchor BOTTOM | LEFT.
		entry.outlined = outlined;
		if (deferred) {
			deferredEntries.addElement(entry);
		}
		else {	
			screenEntries.addElement(entry);
		}
	}
	
	public static void addImage(AnimatedSprite image, int frame, int x, int y, int anchor, boolean deferred) {
		DrawQueue entry = new DrawQueue();
		entry.kind = 3;
		entry.payload = image;
		entry.x = x;
		entry.y = y;
		entry.color = frame;
		entry.anchor = Graphics.VCENTER | Graphics.LEFT;
		if (deferred)
			deferredEntries.addElement(entry);
		else {
			screenEntries.addElement(entry);
		}
	}
	
	/**
	 * Bars skip the deferred choice and always go to the screen list.
	 */
	public static void addBar(Event bar, int x, int y) {
		DrawQueue entry = new DrawQueue();
		entry.kind = 1;
		entry.payload = bar;
		entry.x = x;
		entry.y = y;
		screenEntries.addElement(entry);
	}
	
	public static void addWidget(Drawable widget, int x, int y, boolean deferred) {
		DrawQueue entry = new DrawQueue();
		entry.kind = 2;
		entry.payload = widget;
		entry.x = x;
		entry.y = y;
		if (deferred) {
			deferredEntries.addElement(entry);
		}
		else {
			screenEntries.addElement(entry);
		}
	}
	
	private void drawEntry(Graphics graphics) {
		
		switch (kind) {
			case 0: //text
				// text with outline
				if (this.outlined) {
					FontUtils.drawShadowText(graphics, (String) payload, x, y, color, shadowColor, anchor);
				}
				// regular text
				else {
					graphics.setColor(color);
					FontUtils.drawText(graphics, (String) payload, x, y, anchor);
				}
				break;
			case 1: //bar
				Event bar = (Event) payload;
				
				if (bar.stepped) {
		
					// The bar moves diagonally up to peak, holds still for hold steps, then moves
					// straight up by yFactor for each step beyond those.
					if (bar.elapsed <= bar.peak) {
						// x and y are changed in place; drawAll drops the entry after drawing it,
						// so the shift is applied only once.
						x += bar.speed * bar.elapsed * bar.xFactor;
						y -= bar.speed * bar.elapsed;
						bar.draw(graphics, x, y, bar.value, 0, 0, 0);
					}
					else if (bar.elapsed - bar.peak >= bar.hold) {
						// Example: peak 5, hold 3 and elapsed 10 give 10 - 5 - 3 = 2 steps, so
						// with speed 2 and xFactor 1 the bar sits 10 right and 10 up from its
						// start, then 2 * yFactor higher.
						int steps = bar.elapsed - bar.peak - bar.hold;
						x += bar.speed * bar.peak * bar.xFactor;
						y -= bar.speed * bar.peak;
						y -= bar.yFactor * steps;
						bar.draw(graphics, x, y, bar.value, 0, 0, 0);
					}
					else {
						x += bar.speed * bar.peak * bar.xFactor;
						y -= bar.speed * bar.peak;
						bar.draw(graphics, x, y, bar.value, 0, 0, 0);
					}
				}
				
				else {
					// The percentage is elapsed*100/duration, for example 30 of 120 gives 25. A
					// duration of 0 throws.
					bar.draw(graphics, x, y, bar.value, bar.startFrame, bar.elapsed * 100 / bar.duration, bar.elapsed - 1);
				}
				
				
				
				break;
			case 2: //widget
				Drawable w = (Drawable) payload;
				w.draw(graphics, x, y);
				break;
			case 3: //sprite
				AnimatedSprite gfx = (AnimatedSprite) payload;
				// color holds the frame number that addImage stored.
				gfx.drawScaled(graphics, color, x, y, 0, anchor);
				break;
		}
	}
	
	public static void drawAll(Graphics graphics) {
		
		int size = screenEntries.size();
		for (int i = 0; i < size; i++) {
			DrawQueue entry = (DrawQueue) screenEntries.elementAt(i);
			entry.drawEntry(graphics);
		}
		// Clearing after the loop means each entry is drawn in exactly one pass.
		screenEntries.removeAllElements();
		
		size = deferredEntries.size();
		for (int i = 0; i < size; i++) {
			DrawQueue entry = (DrawQueue) deferredEntries.elementAt(i);
			entry.drawEntry(graphics);
		}
		deferredEntries.removeAllElements();
	}
	
}
