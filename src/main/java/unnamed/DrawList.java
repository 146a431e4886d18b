/*
 * Draws a list of items, each cast to Drawable, all at one shared anchor point inside the widget's
 * inner bounds. Copies made by copy and copyTo point at the same items array.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Sprite display widget.
 */
public final class DrawList extends Widget2 {
    /**
     * Sprites to display.
     */
    private Object[] items;

    public DrawList(Session s, int[] bounds, String name, Object[] items)
    {
	super(s, bounds);
	// Type 12 as passed to Widget2.setKind.
	setKind(12);
	setActive(true);
	this.items = items;
    } 
    
    public final Widget2 copy(Session s)
    {
	int[] bounds;
	bounds = copyStateArray();

	// The clone shares the same items array and is built with the session s.
	DrawList w = new DrawList(s, bounds, "_Cloned", items);
	this.copyTo(w);
	return w;
    } 
    
    public final void copyTo(Widget2 w)
    {
        super.copyTo(w);
	DrawList w2 = (DrawList) w;
	// The copy refers to this same array, not a duplicate of it.
	w2.items = items;
    } 
    
    public final void setItems(Object[] items)
    {
        if(this.items != items)
            this.items = items;
    } 
    
    public final void drawContent(Graphics graphics)
    {
	if(items != null)
	{
	    int count = items.length;
	    Drawable drawable;

	    // Every item uses one anchor: the horizontal centre and bottom edge of the inner bounds.
	    // E.g. offset (10, 20) with an inner rect at left 2, top 3, width 40, height 30 gives
	    // (10+2+20, 20+3+30) = (32, 53).
	    computeAbsolutePosition(Widget2.tmpOffset);
	    fillInnerBounds(tmpRect);
	    for(int i = 0; i < count; i ++)
	    {
		(drawable = (Drawable) items[i]).setFrame(0);
		drawable.draw(graphics, Widget2.tmpOffset.x + tmpRect.left
			+ (tmpRect.width / 2), Widget2.tmpOffset.y + tmpRect.top + tmpRect.height);
	    } 
	} 
    }
}
