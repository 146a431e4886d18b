/*
 * Represents one on-screen object built from named Drawable children, where "body" is the main
 * child, and implements Listener so that ResourceManager can hand loaded sprites and archives to
 * setProperty. setAlias and defineAlias request a resource under a virtual name. setProperty then
 * turns the result into a child or a binding on a child, and queues the binding in pendingBindings
 * when that child is not present yet. Each update tick moves the object, either along a
 * MenuManager tween or by speed and direction with collision probing, then ticks the children and
 * runs the effect queue; paint draws the children, labels and effects. The bounds are recomputed
 * lazily in computeLayout whenever layoutDirty is set by a change to the children or their
 * bindings.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Stage implements unnamed.Listener {
    /**
     * Drawing level passed along with queued label text; it starts at 2.
     */
    protected int level;
    public Vector children;
    public Hashtable childrenByName;
    /**
     * Flat list of triples (child name, property name, ResourceArchive2) for archives that arrived
     * before their child existed.
     */
    private Vector pendingBindings;
    /**
     * Maps a virtual name such as "body" or "hat_color" to the resource name requested for it;
     * setProperty removes the entry when that resource arrives.
     */
    public Hashtable aliases;
    public int x;
    public int y;
    /**
     * direction is kept in the range 0 to 3 by setDirection; a nextDirection of -1 means straight
     * movement, and any other value adds a second direction for diagonal movement in update.
     */
    public byte direction;
    public byte nextDirection;
    public byte state;
    public short speed;
    private boolean enabled;
    /**
     * While false, paint returns at once; update clears it for as long as pauseTicks is above
     * zero.
     */
    public boolean animating;
    /**
     * Only ever set to true in this class, so after the first requestUpdate the movement step runs
     * on every update while enabled or tweening.
     */
    private boolean needsUpdate;
    protected boolean autoAlign;
    /**
     * Layout box {x offset, y offset, width, height} relative to x and y; it is current only while
     * layoutDirty is false.
     */
    private int[] bounds;
    private boolean layoutDirty;

    private Vector labels;
    /**
     * Indices: 0 anchor mode, 1 line gap, 2 text style, 3 and 4 anchor offsets, 5 the paint pass
     * that draws labels.
     */
    private int[] layoutParams;
    private boolean labelsVisible;

    private int labelsHeight;
    private Vector activeEffects;
    private Vector queuedEffects;
    /**
     * Each entry is {direction, step count, step size, current step}; paint offsets the children
     * by the first entry.
     */
    private Vector trail;
    private int pivotX;
    private int pivotY;

    private boolean busy;
    /**
     * Movement is fixed-point with a factor of 100: moveAccumulator keeps the fraction between
     * ticks, and moveStep is the whole distance for the current tick.
     */
    private int moveStep;
    private int moveAccumulator;
    /**
     * Must be set before update runs with needsUpdate set, and before tryMove runs with autoAlign,
     * because both read it without a null check.
     */
    public MenuManager tween;
    private int pauseTicks;
    /**
     * Scratch array reused by fillBounds in tryMove and by getWidth and getHeight, so a returned
     * array is overwritten by the next such call.
     */
    private int[] tmpBox;
    /**
     * Y offset that label anchor mode 3 uses; computeLayout sets it.
     */
    private int contentBottom;

    public final void setPivotX(int val) {
        pivotX = val;
    }

    public final int getPivotX() {
        return pivotX;
    }

    public final int getPivotY() {
        return pivotY;
    }

    public final void setPivotY(int val) {
        pivotY = val;
    }

    public final byte getDirection() {
        return direction;
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    /**
     * The value is narrowed to a short, so out-of-range input wraps: setSpeed(40000) stores
     * -25536.
     */
    public void setSpeed(int speed) {
        this.speed = (short) speed;
    }

    public void setLabelsVisible(boolean visible) {
        labelsVisible = visible;
    }

    public final Drawable getChild(String name) {
        return (Drawable) childrenByName.get(name);
    }

    public Drawable getBody() {
        return (Drawable) childrenByName.get("body");
    }

    /**
     * Adding the same instance that is already stored under its name does nothing. Otherwise any
     * other child with that name is detached first, so names stay unique. The new child goes last
     * in paint order until sortChildren runs.
     */
    public final void addChild(Drawable child) {
        if (this.childrenByName.get(child.getName()) != child) {
            removeChild(child.getName());
            this.children.addElement(child);
            this.childrenByName.put(child.getName(), child);
            onLayoutChanged();
            this.layoutDirty = true;
        }
    }

    /**
     * The lookup by name gives the instance, and the Vector entry is then found by identity. An
     * unknown name changes nothing and does not fire onLayoutChanged.
     */
    public final void removeChild(String name) {
        Drawable c = (Drawable) this.childrenByName.remove(name);
        if (c != null) {
            int count = this.children.size();
            for (int i = 0; i < count; i++) {
                if (this.children.elementAt(i) == c) {
                    this.children.removeElementAt(i);
                    break;
                }
            }
            c.detach(this);
            onLayoutChanged();
            this.layoutDirty = true;
        }
    }

    /**
     * Exchange sort by ascending getOrder, after which index i holds the lowest order among i and
     * later. Equal orders can swap places: orders [2, 2', 1] end as [1, 2', 2].
     */
    public final void sortChildren() {
        int count = this.children.size();
        for (int i = 0; i < count - 1; i++) {
            Drawable a = (Drawable) this.children.elementAt(i);
            for (int j = i + 1; j < count; j++) {
                Drawable b = (Drawable) this.children.elementAt(j);
                if (a.getOrder() > b.getOrder()) {
                    this.children.setElementAt(a, j);
                    this.children.setElementAt(b, i);
                    a = b;
                }
            }
        }
    }

    public final boolean hasChild(String name) {
        return this.childrenByName.containsKey(name);
    }

    /**
     * With applyToGroup every child that shares the target's sprite plays the frame, the target
     * included. listener must be a Widget or null, because of the cast. Layout is marked dirty
     * only when the target was not already on the requested frame.
     */
    public final void playChild(String name, int frame, int triggerMode, int triggerId, Object listener, boolean applyToGroup, Object userData, Session session) {
        Drawable target = (Drawable) this.childrenByName.get(name);
        if (target != null) {
            int oldFrame = target.getFrame();
            if (applyToGroup) {
                int count = this.children.size();
                for (int i = 0; i < count; i++) {
                    Drawable sibling = (Drawable) this.children.elementAt(i);
                    if (sibling.getSprite() == target.getSprite()) {
                        sibling.play(frame, triggerMode, triggerId, (Widget) listener, userData);
                        sibling.effect = session;
                    }
                }
            } else {
                target.play(frame, triggerMode, triggerId, (Widget) listener, userData);
                target.effect = session;
            }
            if (oldFrame != frame) {
                this.layoutDirty = true;
            }
        }
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * The delta results are discarded, so the returned position is always the raw x and y.
     */
    public final int[] getPositionAndDirection(int i) {
        if (this.layoutDirty) {
            computeLayout();
        }
        int posX = this.x;
        ByteReader.delta((byte) 0, this.direction, this.bounds[2]);
        int posY = this.y;
        ByteReader.delta((byte) 1, this.direction, this.bounds[3]);
        return new int[]{this.direction, posX, posY};
    }

    /**
     * Out-of-range values fall back to 0; for example setDirection(7) stores 0.
     */
    public final void setDirection(int direction) {
        if (direction < 0 || direction > 3) {
            direction = 0;
        }
        this.direction = (byte) direction;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final void requestUpdate(boolean b) {
        needsUpdate = true;
    }

    /**
     * With autoAlign on, tryMove probes the scene for collisions before moving instead of stepping
     * freely.
     */
    public final void setAutoAlign(boolean autoAlign) {
        this.autoAlign = autoAlign;
        this.layoutDirty = true;
    }

    public final void setLayoutParams(int[] data) {
        layoutParams = data;
    }

    /**
     * Each entry is {text, color, icon sprite, parts}. Each int in parts carries an underlay frame
     * in its top 16 bits and a frame in its bottom 16, and parts is read only when the icon is not
     * null.
     */
    public final void addLabel(String text, int color, AnimatedSprite font, int[] parts) {
        labels.addElement(new Object[]{text, new Integer(color), font, parts});
    }

    public final void clearLabels() {
        labels.removeAllElements();
    }

    public final int getLabelsHeight() {
        return labelsHeight;
    }

    /**
     * Labels are stacked upward from the anchor: each one is drawn at lineY, then lineY moves up by the
     * line gap plus that line's height, and the total rise is kept in labelsHeight.
     */
    private void drawLabels(Graphics g, int x, int y, boolean queued, boolean deferred) {
        int size = labels.size();
        if (!labelsVisible || size == 0) {
            labelsHeight = 0;
            return;
        }
        int anchorX = x;
        int anchorY = y;
        // The anchor depends on bounds and contentBottom, so the layout is brought up to date
        // first.
        if (layoutDirty) {
            computeLayout();
        }
        // Mode 0 centres over the layout box at its top edge, mode 1 uses only the offsets, mode 2
        // uses the top edge, and mode 3 uses contentBottom; any other mode leaves the anchor at x,
        // y.
        switch (layoutParams[0]) {
            case 0:
                anchorX += bounds[2] / 2 + bounds[0] + layoutParams[3];
                anchorY += bounds[1] + layoutParams[4];
                break;
            case 1:
                anchorX += layoutParams[3];
                anchorY += layoutParams[4];
                break;
            case 2:
                anchorX += layoutParams[3];
                anchorY += bounds[1] + layoutParams[4];
                break;
            case 3:
                anchorX += layoutParams[3];
                anchorY += contentBottom + layoutParams[4];
                break;
        }
        int lineY = anchorY;
        for (int i = 0; i < size; i++) {
            Object[] label = (Object[]) labels.elementAt(i);
            String text = (String) label[0];
            int color = ((Integer) label[1]).intValue();
            AnimatedSprite icon = (AnimatedSprite) label[2];
            int[] parts = (int[]) label[3];
            // Text is centred on the anchor; each icon then moves textX further left by its width,
            // so the first icon sits just left of the text and later ones sit further out.
            int textX = anchorX - (FontUtils.font.stringWidth(text) / 2);
            int height = FontUtils.fontHeight;
            if (icon != null) {
                int j = 0;
                while (j < parts.length) {
                    // For example, a part of 0x00030005 draws underlay frame 3 beneath frame 5; an
                    // underlay of 0 draws no underlay.
                    int underlay = parts[j] >> 16;
                    int frame = 65535 & parts[j];
                    textX -= icon.getFrameWidth(frame);
                    int iconHeight = Math.max(FontUtils.fontHeight, icon.getFrameHeight(frame));
                    // Overwritten by each icon, so the line height comes from the last part, and
                    // it is never less than the font height.
                    height = iconHeight;
                    if (queued) {
                        if (underlay > 0) {
                            // Icons are vertically centred on the middle of the text line, because
                            // the text is anchored at its bottom on lineY.
                            DrawQueue.addImage(icon, underlay, textX, lineY - (iconHeight / 2), Graphics.VCENTER | Graphics.LEFT, deferred);
                        }
                        DrawQueue.addImage(icon, frame, textX, lineY - (iconHeight / 2), Graphics.VCENTER | Graphics.LEFT, deferred);
                    } else {
                        if (underlay > 0) {
                            icon.drawScaled(g, underlay, textX, lineY - (iconHeight / 2), 0, Graphics.VCENTER | Graphics.LEFT);
                        }
                        icon.drawScaled(g, frame, textX, lineY - (iconHeight / 2), 0, Graphics.VCENTER | Graphics.LEFT);
                    }
                    j++;
                }
                // Restores the centred text position after the icon loop has moved textX left.
                textX = anchorX - (FontUtils.font.stringWidth(text) / 2);
            }
            // Style 0 draws text with a shadow and style 1 without; any other style draws the
            // icons but no text.
            switch (layoutParams[2]) {
                case 0:
                    if (queued) {
                        DrawQueue.addText(text, textX, lineY, color, 0, Graphics.BOTTOM | Graphics.LEFT, true, deferred, this.level);
                        break;
                    } else {
                        FontUtils.drawShadowText(g, text, textX, lineY, color, 0, Graphics.BOTTOM | Graphics.LEFT);
                        break;
                    }
                case 1:
                    if (queued) {
                        DrawQueue.addText(text, textX, lineY, color, 0, Graphics.BOTTOM | Graphics.LEFT, false, deferred, this.level);
                        break;
                    } else {
                        g.setColor(color);
                        FontUtils.drawText(g, text, textX, lineY, Graphics.BOTTOM | Graphics.LEFT);
                        break;
                    }
            }
            // Lines stack upward, each one moving lineY up by the gap plus the line height.
            lineY -= layoutParams[1] + height;
        }
        // Example: y 100, bounds[1] -40, mode 2 with zero offsets, two text lines, gap 2 and font
        // height 12. lineY goes 60, 46, 32, so labelsHeight is 60 - 32 = 28.
        labelsHeight = (y + bounds[1]) - lineY;
    }

    public final void paint(Graphics g, int x, int y) {
        paint(g, x, y, false);
    }

    /**
     * With useCamera the base position is x, y itself; otherwise it is the stage position minus
     * the given origin.
     */
    public final void paint(Graphics g, int x, int y, boolean useCamera) {
        if (!this.animating) {
            return;
        }
        int baseX = useCamera ? x : this.x - x;
        int baseY = useCamera ? y : this.y - y;
        int drawX = baseX;
        int drawY = baseY;
        int size = this.trail.size();
        // Children are shifted by the first pending trail entry
        if (size > 0) {
            // Only the children take the trail offset; labels and effects stay at the base
            // position. Each paint advances the step counter, and the entry is dropped once the
            // counter reaches its step count.
            int[] positionData = (int[]) this.trail.firstElement();
            drawX += ByteReader.delta((byte) 0, positionData[0], positionData[3]) * positionData[2];
            drawY += ByteReader.delta((byte) 1, positionData[0], positionData[3]) * positionData[2];
            positionData[3] = positionData[3] + 1;
            if (positionData[3] >= positionData[1]) {
                this.trail.removeElementAt(0);
            }
        }
        // Pass mode 2 draws the labels directly, behind the children.
        if (this.layoutParams[5] == 2) {
            drawLabels(g, baseX, baseY, false, false);
        }
        // Back pass: only effects of type 2 draw here, before the children.
        drawEffects(g, baseX, baseY, true);
        int count = this.children.size();
        for (int i = 0; i < count; i++) {
            Drawable drawable = (Drawable) this.children.elementAt(i);
            drawable.draw(g, drawX, drawY);
        }
        // Mode 1 draws directly over the children, mode 0 queues to DrawQueue at once, and any
        // mode above 2 or below 0 queues as deferred.
        if (this.layoutParams[5] == 1) {
            drawLabels(g, baseX, baseY, false, false);
        } else if (this.layoutParams[5] == 0) {
            drawLabels(g, baseX, baseY, true, false);
        } else if (this.layoutParams[5] != 2) {
            drawLabels(g, baseX, baseY, true, true);
        }
        drawEffects(g, baseX, baseY, false);
    }

    /**
     * Runs once per tick in this order: movement, child ticks, active effects, the effect queue,
     * then the pause countdown.
     */
    public final void update() {
        if (this.needsUpdate && (this.enabled || this.tween.moving)) {
            if (this.tween.moving) {
                MenuManager menuManager = this.tween;
                // The tween is forced to its target and finished when its deadline has passed or
                // its actor is marked dirty.
                if (Clock.now() <= menuManager.deadline && !menuManager.actor.dirty) {
                    // Snaps once both coordinates are in the same 5-unit band as the target;
                    // integer division truncates, so 47 and 49 match but 49 and 50 do not.
                    if (menuManager.actor.x / 5 == menuManager.targetX / 5 && menuManager.actor.y / 5 == menuManager.targetY / 5) {
                        menuManager.actor.setPosition(menuManager.targetX, menuManager.targetY);
                        menuManager.finishMove(true);
                    } else if (menuManager.speed == 0) {
                        menuManager.startTime = Clock.now();
                        menuManager.fromX = menuManager.actor.x;
                        menuManager.fromY = menuManager.actor.y;
                    } else {
                        // Example: from 0 to 100 with distance 100 and speed 200. At 400 ms
                        // elapsed, (400 + 100) * 200 / 1000 = 100, so newX is 100; the extra 100
                        // ms puts the position one step ahead.
                        int elapsed = (Clock.now() - menuManager.startTime) + 100;
                        int deltaX = menuManager.targetX - menuManager.fromX;
                        int deltaY = menuManager.targetY - menuManager.fromY;
                        int progress = (elapsed * menuManager.speed) / 1000;
                        int newX;
                        int newY;
                        // A zero distance jumps straight to the target, which also avoids dividing
                        // by zero.
                        if (menuManager.distance == 0) {
                            newX = menuManager.targetX;
                            newY = menuManager.targetY;
                        } else {
                            newX = menuManager.fromX + ((progress * deltaX) / menuManager.distance);
                            newY = menuManager.fromY + ((progress * deltaY) / menuManager.distance);
                        }
                        menuManager.actor.setPosition(newX, newY);
                    }
                } else {
                    menuManager.actor.setPosition(menuManager.targetX, menuManager.targetY);
                    menuManager.finishMove(true);
                }
            } else {
                // Example: speed 30 with a speedScale of 4 adds 12 per tick. moveStep stays 0
                // until the ninth tick, when 108 gives a step of 1 and leaves 8.
                this.moveAccumulator += (this.speed * GameConfig.speedScale) / 10;
                this.moveStep = this.moveAccumulator / 100;
                this.moveAccumulator -= this.moveStep * 100;
                AppContext.ticked = true;
                if (this.nextDirection == (byte) -1) {
                    tryMove(this.direction);
                } else {
                    // Diagonal movement: split the step between both directions
                    int step = this.moveStep;
                    // The step is split 8 to 6 between the two directions, with the larger share
                    // on the primary direction for directions 1 and 2 and on the secondary
                    // direction otherwise.
                    if (this.direction == (byte) 2 || this.direction == (byte) 1) {
                        this.moveStep = ByteReader.scaleBy(step << 3, 10);
                        tryMove(this.direction);
                        this.moveStep = ByteReader.scaleBy(step * 6, 10);
                        tryMove(this.nextDirection);
                    } else {
                        this.moveStep = ByteReader.scaleBy(step * 6, 10);
                        tryMove(this.direction);
                        this.moveStep = ByteReader.scaleBy(step << 3, 10);
                        tryMove(this.nextDirection);
                    }
                    // Restores the whole step, since tryMove reads moveStep as its distance.
                    this.moveStep = step;
                }
            }
        }
        // busy ends up true if any child still has a trigger pending after its tick; isBusy reads
        // it.
        this.busy = false;
        int count = this.children.size();

        for (int i = 0; i < count; i++) {
            Drawable actor = (Drawable) this.children.elementAt(i);
            actor.tick();
            if (actor.isTriggerPending()) {
                this.busy = true;
            }
        }
        int effectCount = this.activeEffects.size();
        if (effectCount > 0) {
            for (int i = 0; i < effectCount; i++) {
                Event effect = (Event) this.activeEffects.elementAt(i);
                boolean ended = false;
                // An effect first counts down its delay and only then ages. An effect with offsets
                // ends after one tick per offset pair, for example 10 bytes give 5 ticks; any
                // other effect ends once elapsed reaches duration.
                if (effect.delay > 0) {
                    effect.delay--;
                } else {
                    effect.elapsed++;
                    if (effect.offsets != null) {
                        ended = effect.elapsed > effect.offsets.length / 2;
                    } else {
                        ended = effect.elapsed >= effect.duration;
                    }
                    // A script callback runs only when the effect ends and callIndex is positive
                    // with a vm set; it receives -1 and the stored target.
                    if (ended && effect.callIndex > 0 && effect.vm != null) {
                        effect.vm.callIndex(effect.callIndex, new int[]{-1, EtfVm.storeObject(effect.target)});
                    }
                }
                if (ended) {
                    // Removing in place and then stepping i and effectCount back keeps the next
                    // element from being skipped.
                    this.activeEffects.removeElementAt(i);
                    i--;
                    effectCount--;
                }
            }
        }
        int queuedCount = this.queuedEffects.size();
        if (queuedCount > 0) {
            // Only the head entry counts down, so queued effects start one after another, each
            // GameConfig.effectDelay ticks after the previous one; with a delay of 3 the head
            // becomes active on its third tick.
            Object[] entry = (Object[]) this.queuedEffects.firstElement();
            int delay = ((Integer) entry[1]).intValue();
            delay--;
            if (delay <= 0) {
                this.queuedEffects.removeElementAt(0);
                Event effect = (Event) entry[0];
                System.currentTimeMillis();
                this.activeEffects.addElement(effect);
            } else {
                entry[1] = new Integer(delay);
            }
        }
        // Animating is off for the whole pause and is switched back on by the tick that reaches
        // zero.
        if (this.pauseTicks > 0) {
            this.animating = false;
            this.pauseTicks--;
            if (this.pauseTicks <= 0) {
                this.animating = true;
            }
        }
    }

    /**
     * Queued effects that have not started do not count as busy.
     */
    public final boolean isBusy() {
        if (this.busy || this.activeEffects.size() != 0) {
            return true;
        }
        return false;
    }

    /**
     * Without bounds this is a fixed 8 by 4 footprint centred on the position, used for collision
     * probing.
     */
    public final int[] fillBounds(int[] out, boolean withBounds) {
        // Example: at x 50, y 80, without bounds, the result is {46, 78, 8, 4}.
        int w = 8;
        if (withBounds) {
            if (this.layoutDirty) {
                computeLayout();
            }
            w = this.bounds[2];
        }
        out[0] = this.x - (w / 2);
        out[1] = this.y - 2;
        out[2] = w;
        out[3] = 4;
        return out;
    }

    /**
     * Turns the relative layout box into screen coordinates by adding the position.
     */
    public int[] getAbsoluteBounds(int[] out) {
        if (this.layoutDirty) {
            computeLayout();
        }
        out[0] = this.bounds[0] + this.x;
        out[1] = this.bounds[1] + this.y;
        out[2] = this.bounds[2];
        out[3] = this.bounds[3];
        return out;
    }

    /**
     * Bounds are the sum over children with layout; contentBottom defaults to the top bound
     * unless an EDGE block lists a frame range for the body's frame.
     */
    private void computeLayout() {
        // Cleared before the sums, so a later change to the children marks it dirty again.
        this.layoutDirty = false;
        this.bounds[0] = 0;
        this.bounds[1] = 0;
        this.bounds[2] = 0;
        this.bounds[3] = 0;
        int count = this.children.size();
        for (int i = 0; i < count; i++) {
            Drawable c = (Drawable) this.children.elementAt(i);
            // Children that are not playing add nothing to the box.
            if (c.isPlaying()) {
                ByteReader.addInto(this.bounds, c.getBounds());
            }
        }
        contentBottom = bounds[1];
        // findAttribute finds a block only through the body, so getBody below is not null once a
        // block is found.
        Loadable block = findAttribute("EDGE");
        if (block != null) {
            EdgeBlock edgeBlock = (EdgeBlock) block;
            Drawable body = getBody();
            int frame = body.getFrame();
            for (int i = 0; i < edgeBlock.edges.length; i++) {
                LayoutInfo edge = edgeBlock.edges[i];
                // The first edge whose frame range holds the body's frame wins, and -1 at either
                // end leaves that end open. With no match, contentBottom stays at the top bound.
                if ((frame >= edge.startFrame || edge.startFrame == -1) && (frame <= edge.endFrame || edge.endFrame == -1)) {
                    contentBottom = edge.w;
                    return;
                }
            }
        }
    }

    /**
     * Plays the body's action of that name from its sprite's "CACT" block; an unknown name does
     * nothing.
     */
    public final void playAnimation(String name) {
        Animation actions = (Animation) findAttribute("CACT");
        int i;
        if (actions != null && (i = actions.indexOf(name)) >= 0) {
            getBody().play(actions.frames[i], actions.modes[i], 0, null, null);
        }
    }

    /**
     * Linear search by name through the body sprite's blocks, returning the first match. It
     * returns null when there is no body or the body has no sprite.
     */
    public final Loadable findAttribute(String name) {
        Sprite sprite;
        Drawable body = getBody();
        if (!(body == null || (sprite = body.getSprite()) == null)) {
            for (int i = 0; i < sprite.blocks.length; i++) {
                if (sprite.blocks[i].getName().equals(name)) {
                    return sprite.blocks[i];
                }
            }
        }
        return null;
    }

    /**
     * Moves by moveStep in dir. With autoAlign it asks the scene how far the footprint from
     * fillBounds can go and moves that far. If blocked, it tries to slide sideways around the
     * obstacle.
     */
    private void tryMove(byte dir) {
        Scene scene = GameMidlet.instance.getScene();

        if (this.autoAlign) {
            // The footprint is taken before any movement, so the sideways probes below start from
            // the original box even after a partial move.
            int[] box = fillBounds(this.tmpBox, false);
            int boxX = box[0];
            int boxY = box[1];
            int boxW = box[2];
            int boxH = box[3];
            int distance = scene.probe(boxX + ByteReader.delta((byte) 0, dir, this.moveStep), boxY + ByteReader.delta((byte) 1, dir, this.moveStep), boxW, boxH, dir, this.moveStep, boxX, boxY, this.tween.actor.isModal());
            // A full clearance moves by the reported distance and ends the step.
            if (distance >= this.moveStep) {
                offsetPosition(dir, distance);
                return;
            }
            if (distance != 0) {
                offsetPosition(dir, distance);
            }
            // Blocked: probe both sideways directions to slide around the obstacle
            int i = 1;
            while (i <= GameConfig.slideLimit) {
                int reachA;
                int reachB;
                byte sideA = dir;
                byte sideB = dir;
                int sideStep = this.moveStep * i;
                // Directions 0 and 3 probe sideways toward 2 and 1; directions 1 and 2 probe
                // toward 3 and 0.
                switch (dir) {
                    case 0:
                    case 3:
                        sideA = (byte) 2;
                        break;
                    case 1:
                    case 2:
                        sideA = (byte) 3;
                        break;
                }
                int clearA = scene.probe(boxX + ByteReader.delta((byte) 0, sideA, sideStep), boxY + ByteReader.delta((byte) 1, sideA, sideStep), boxW, boxH, sideA, sideStep, boxX, boxY, this.tween.actor.isModal());
                switch (dir) {
                    case 0:
                    case 3:
                        sideB = (byte) 1;
                        break;
                    case 1:
                    case 2:
                        sideB = (byte) 0;
                        break;
                }
                int clearB = scene.probe(boxX + ByteReader.delta((byte) 0, sideB, sideStep), boxY + ByteReader.delta((byte) 1, sideB, sideStep), boxW, boxH, sideB, sideStep, boxX, boxY, this.tween.actor.isModal());
                // When one side is clearer, that side must also stay clear for five steps before
                // the object slides by at most one step. Either way the search stops after this
                // check.
                if (clearA != clearB) {
                    if (clearA > clearB) {
                        reachA = scene.probe(boxX + ByteReader.delta((byte) 0, sideA, sideStep), boxY + ByteReader.delta((byte) 1, sideA, sideStep), boxW, boxH, sideA, this.moveStep * 5, boxX, boxY, this.tween.actor.isModal());
                        if (reachA >= this.moveStep * 5) {
                            offsetPosition(sideA, Math.min(clearA, this.moveStep));
                            break;
                        } else {
                            break;
                        }
                    }
                    reachB = scene.probe(boxX + ByteReader.delta((byte) 0, sideB, sideStep), boxY + ByteReader.delta((byte) 1, sideB, sideStep), boxW, boxH, sideB, this.moveStep * 5, boxX, boxY, this.tween.actor.isModal());
                    if (reachB >= this.moveStep * 5) {
                        offsetPosition(sideB, Math.min(clearB, this.moveStep));
                        break;
                    } else {
                        break;
                    }
                } else if (clearA == 0) {
                    return;
                } else {
                    i += GameConfig.slideStep;
                }
            }
            return;
        }
        // Without autoAlign the full step is taken with no probing.
        offsetPosition(dir, this.moveStep);
    }

    private void offsetPosition(int dir, int distance) {
        this.x += ByteReader.delta((byte) 0, dir, distance);
        this.y += ByteReader.delta((byte) 1, dir, distance);
    }

    /**
     * An effect equal to one already active or queued is dropped. New entries wait
     * GameConfig.effectDelay ticks at the head of the queue before they become active.
     */
    protected final void enqueueEffect(Event effect) {
        int count = this.activeEffects.size();
        for (int i = 0; i < count; i++) {
            if (this.activeEffects.elementAt(i).equals(effect)) {
                return;
            }
        }
        count = this.queuedEffects.size();
        for (int i = 0; i < count; i++) {
            if (((Object[]) this.queuedEffects.elementAt(i))[0].equals(effect)) {
                return;
            }
        }
        this.queuedEffects.addElement(new Object[]{effect, new Integer(GameConfig.effectDelay)});
    }

    /**
     * Script effects over the object: a number (type 0) or text (1, 2) that a percent range
     * reveals over duration ticks (addText), that rises by speed up to peak, holds, then falls
     * (addShape), or that steps through offset pairs and then calls callIndex on vm with data
     * (addLayer). Each waits delay ticks once it leaves the queue.
     */
    public final void addText(byte type, String label, int value, int style, int align, int startFrame, int duration, int delay) {
        addLayer(type, label, value, style, align, startFrame, duration, delay, 0, 0, null, null, null, 0, 0);
    }

    /**
     * stepped selects the rise, hold and fall motion in drawEffects instead of the percent reveal.
     */
    public final void addShape(byte type, String label, int value, int style, int align, int delay, int speed, int peak, int hold, int xFactor, int yFactor, int startFrame, int duration) {
        Event effect = newEffect(type, label, value, style, align, startFrame, duration, delay, null);
        effect.stepped = true;
        effect.speed = speed;
        effect.peak = peak;
        effect.hold = hold;
        effect.xFactor = xFactor;
        effect.yFactor = yFactor;
        enqueueEffect(effect);
    }

    /**
     * offsets switches the end test in update from duration to the number of offset pairs.
     */
    public final void addLayer(byte type, String label, int value, int style, int align, int startFrame, int duration, int delay, int callIndex, int frame, Object data, CommandDispatcher vm, byte[] offsets, int scrollX, int scrollY) {
        Event effect = newEffect(type, label, value, style, align, startFrame, duration, delay, data);
        effect.callIndex = callIndex;
        effect.frame = frame;
        effect.vm = vm;
        effect.offsets = offsets;
        effect.scrollX = scrollX;
        effect.scrollY = scrollY;
        enqueueEffect(effect);
    }

    /**
     * Fills the fields shared by every effect kind; the caller adds the kind-specific fields
     * before enqueueing.
     */
    private static Event newEffect(byte type, String label, int value, int style, int align, int startFrame, int duration, int delay, Object data) {
        Event effect = new Event(null, data, align);
        effect.type = type;
        effect.label = label;
        effect.value = value;
        effect.style = style;
        effect.startFrame = startFrame;
        effect.duration = duration;
        effect.delay = delay;
        return effect;
    }

    /**
     * back selects the pass drawn before the children; effects still in their delay are skipped.
     */
    private void drawEffects(Graphics g, int x, int y, boolean back) {
        int count = this.activeEffects.size();
        for (int i = 0; i < count; i++) {
            int j;
            Event effect = (Event) this.activeEffects.elementAt(i);
            int animX = x;
            int animY = y;
            if (effect.delay <= 0 && (!back || effect.type == 2)) {
                // Types 0 and 3 go to DrawQueue as bars, whatever their motion settings.
                if (effect.type == 0) {
                    DrawQueue.addBar(effect, x, y);
                } else if (effect.type == 3) {
                    DrawQueue.addBar(effect, x, y);
                } else if (effect.stepped) {
                    // Example: speed 2, peak 5, hold 3, yFactor 4. The effect rises 2 per tick up
                    // to 10, stays there while elapsed is 6 to 8, and by elapsed 10 has dropped 8.
                    if (effect.elapsed <= effect.peak) {
                        effect.draw(g, animX + (effect.speed * effect.elapsed * effect.xFactor), animY - (effect.speed * effect.elapsed), effect.value, 0, 0, 0);
                    } else if (effect.elapsed - effect.peak < effect.hold) {
                        effect.draw(g, animX + (effect.speed * effect.peak * effect.xFactor), animY - (effect.speed * effect.peak), effect.value, 0, 0, 0);
                    } else {
                        j = (effect.elapsed - effect.peak) - effect.hold;
                        effect.draw(g, animX + (effect.speed * effect.peak * effect.xFactor), (animY - (effect.speed * effect.peak)) - (effect.yFactor * j), effect.value, 0, 0, 0);
                    }
                } else {
                    // The second-to-last argument is the percent done; for example elapsed 5 of
                    // duration 20 gives 25. duration must be positive here, because it is the
                    // divisor.
                    effect.draw(g, animX, animY, effect.value, effect.startFrame, (effect.elapsed * 100) / effect.duration, effect.elapsed);
                }
            }
        }
    }

    public final void setLevel(int level) {
        this.level = level;
    }

    public final int getLevel() {
        return this.level;
    }

    /**
     * A target of "color" means the body's "color" property, and "hat_color" means child "hat",
     * property "color". The archive name is returned only when the child exists and has that
     * binding.
     */
    public String unbind(String target) {
        String mappedName = null;
        this.aliases.remove(target);
        String[] parts = StringUtil.split(target, '_');
        String childName = parts.length == 1 ? "body" : parts[0];
        String propName = parts.length == 1 ? parts[0] : parts[1];
        Drawable child = (Drawable) this.childrenByName.get(childName);
        ResourceArchive2 archive;
        if (child != null) {
            archive = child.getBinding(propName);
            if (archive != null) {
                ResourceManager.unsubscribe(this, archive.archiveName, false);
                mappedName = archive.archiveName;
            }
            // The layout is marked dirty even if the child had no such binding.
            onLayoutChanged();
            this.layoutDirty = true;
        } else {
            // Without the child, each queued triple with this child and property is dropped and
            // its archive released; that path returns null.
            int count = this.pendingBindings.size();
            int i = 0;
            while (i < count) {
                if (this.pendingBindings.elementAt(i).equals(childName) && this.pendingBindings.elementAt(i + 1).equals(propName)) {
                    ResourceManager.unsubscribe(this, ((ResourceArchive2) this.pendingBindings.elementAt(i + 2)).archiveName, false);
                    this.pendingBindings.removeElementAt(i);
                    this.pendingBindings.removeElementAt(i);
                    this.pendingBindings.removeElementAt(i);
                    // Stepping back three before the shared step forward re-checks the triple that
                    // moved into this slot.
                    i -= 3;
                    count -= 3;
                }
                i += 3;
            }
        }
        return mappedName;
    }

    /**
     * Records the virtual name that the requested resource will fill; setProperty consumes the
     * entry when ResourceManager delivers the resource.
     */
    public void setAlias(String source, String alias) {
        this.aliases.put(source, alias);
        ResourceManager.request(this, alias);
    }

    public final void defineAlias(String name, String alias) {
        this.aliases.put(name, alias);
        ResourceManager.request(this, alias);
    }

    /**
     * Listener callback for a loaded resource. The alias entry is consumed so it is used once. An
     * unexpected resource is unsubscribed. An archive binds to its child or waits in
     * pendingBindings. Any other spec is cast to Sprite and becomes a new child named by the
     * virtual name.
     */
    public final void setProperty(String target, Object spec) {
        int j;
        Enumeration aliasKeys = this.aliases.keys();
        boolean bound = false;
        String virtualName = null;

        while (aliasKeys.hasMoreElements()) {
            String current = (String) aliasKeys.nextElement();
            if (((String) this.aliases.get(current)).equals(target)) {
                bound = true;
                virtualName = current;
                this.aliases.remove(current);
                break;
            }
        }

        if (!bound) {
            ResourceManager.unsubscribe(this, target, false);
            return;
        }
        String[] parts;
        String childName;
        // Archive names use the same "child_property" split as unbind.
        if (spec instanceof ResourceArchive2) {
            parts = StringUtil.split(virtualName, '_');
            childName = parts.length == 1 ? "body" : parts[0];
            String propName = parts.length == 1 ? parts[0] : parts[1];
            Drawable child = (Drawable) this.childrenByName.get(childName);
            if (child != null) {
                ResourceArchive2 previous = child.bind(propName, (ResourceArchive2) spec);
                if (previous != null) {
                    ResourceManager.unsubscribe(this, previous.archiveName, false);
                }
                onLayoutChanged();
                this.layoutDirty = true;
                return;
            }
            // The child is not present yet, so the triple waits until a sprite with this child
            // name arrives.
            this.pendingBindings.addElement(childName);
            this.pendingBindings.addElement(propName);
            this.pendingBindings.addElement(spec);
            return;
        }
        Sprite sprite = (Sprite) spec;
        Drawable child = new Drawable(virtualName);
        child.setFrames(sprite);
        // Queued bindings for this child are applied only when the sprite is already loaded;
        // otherwise they stay queued.
        if (sprite.loaded && this.pendingBindings != null) {
            j = 0;
            while (j < this.pendingBindings.size()) {
                if (virtualName.equals(this.pendingBindings.elementAt(j))) {
                    child.bind((String) this.pendingBindings.elementAt(j + 1), (ResourceArchive2) this.pendingBindings.elementAt(j + 2));
                    this.pendingBindings.removeElementAt(j);
                    this.pendingBindings.removeElementAt(j);
                    this.pendingBindings.removeElementAt(j);
                    j -= 3;
                }
                j += 3;
            }
        }
        child.setActive(true);
        // addChild replaces any earlier child with the same virtual name, and onBound runs after
        // the child is in place.
        addChild(child);
        onBound(virtualName);
    }

    /**
     * Values a script keeps on the object and reads back (natives 12324-12444).
     */
    public int speedX, speedY, accelX, accelY;
    public boolean aliased, mirrored, ghost, pinned;
    public byte blendMode, blendAlpha;
    public int[] origin;
    public Object shadow;
    /**
     * Drawables a script attaches over the object (native 12345); the front pass paints and
     * advances them.
     */
    public Vector effects = new Vector();

    /**
     * Script-attached drawables draw at the stage position minus the origin and tick only here, so
     * they advance once per front paint rather than per update.
     */
    public void paintEffects(Graphics g, int x, int y, boolean back) {
        for (int i = 0; !back && i < effects.size(); i++) {
            Drawable effect = (Drawable) effects.elementAt(i);
            effect.draw(g, this.x - x, this.y - y);
            effect.tick();
        }
    }

    public final void clearEffects() {
        effects.removeAllElements();
    }

    public final boolean isIdle() {
        return !isBusy();
    }

    /**
     * The body's part set and their count.
     */
    public final int getFrame() {
        // Both getters need a child named "body".
        return getBody().getFrame();
    }

    public final int getFrameCount() {
        return getBody().getFrameCount();
    }

    /**
     * The names of the children in paint order.
     */
    public final String[] getTags() {
        String[] names = new String[children.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((Drawable) children.elementAt(i)).getName();
        }
        return names;
    }

    /**
     * The child in paint order, or null past the end.
     */
    public final Drawable getAnimatorAt(int i) {
        return i >= 0 && i < children.size() ? (Drawable) children.elementAt(i) : null;
    }

    public final int getWidth() {
        return getAbsoluteBounds(tmpBox)[2];
    }

    public final int getHeight() {
        return getAbsoluteBounds(tmpBox)[3];
    }

    /**
     * Only the current children are flipped; a child added later keeps its own setting.
     */
    public final void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
        for (int i = 0; i < children.size(); i++) {
            ((Drawable) children.elementAt(i)).setFlipped(mirrored);
        }
    }

    /**
     * Shows text as the object's only label.
     */
    public final void setLabel(String text) {
        clearLabels();
        // White text with no icon, so no parts are needed.
        addLabel(text, 0xFFFFFF, null, null);
    }

    /** Nothing reads the filter mode, the collision box or the keyed values back, so they are not kept. */
    public final void setFilterMode(byte filterMode) {
    }

    public final void setCollisionBox(int x, int y, int width, int height, int offsetX, int offsetY) {
    }

    public final void setData(int key, Object value) {
    }

    protected void onBound(String name) {
    }

    protected void onLayoutChanged() {
    }

    /**
     * Detaches every child, then replaces the collections and clears the aliases. It also releases
     * the archive held in each pending triple, at indices 2, 5, 8 and so on.
     */
    public void clearChildren() {
        int i = 0;
        int i2;
        while (true) {
            i2 = i;
            if (i2 < this.children.size()) {
                ((Drawable) this.children.elementAt(i2)).detach(this);
                i = i2 + 1;
            } else {
                this.children = new Vector();
                this.childrenByName = new Hashtable();
                this.aliases.clear();
                if (this.pendingBindings != null) {
                    i2 = 2;
                    while (i2 < this.pendingBindings.size()) {
                        ResourceManager.unsubscribe(this, ((ResourceArchive2) this.pendingBindings.elementAt(i2)).archiveName, false);
                        i2 += 3;
                    }
                    this.pendingBindings = new Vector();
                    return;
                }
                return;
            }
        }
    }

    public Stage() {
        this.level = 2;
        this.children = new Vector();
        this.childrenByName = new Hashtable();
        this.pendingBindings = new Vector();
        this.aliases = new Hashtable();
        x = -1000;
        // Starts with no second direction, so movement is straight until nextDirection is set.
        this.nextDirection = (byte) -1;
        labels = new Vector();
        layoutDirty = true;
        // All-zero layout parameters mean anchor mode 0, no line gap, shadowed text and labels
        // queued to DrawQueue in paint.
        layoutParams = new int[6];
        activeEffects = new Vector();
        queuedEffects = new Vector();
        trail = new Vector();
        pivotX = -1;
        pivotY = -1;
        bounds = new int[]{0, 0, 0, 0};
        tmpBox = new int[4];
    }
}
