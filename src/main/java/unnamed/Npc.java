/*
 * Represents an actor in the scene. It draws its body sprite clipped to a head frame or a fixed
 * box. Each tick it updates, decides whether its labels show, and may send an idle command with a
 * random value. Aliases pass through a Logger check and fall back to extraProps name/value pairs,
 * which onBound fills in and unbind restores. create chooses a subclass by kind.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Npc extends Widget {

    public byte markerKind;
    public byte mode;
    public byte variant;
    /**
     * Zero or below turns off the idle command in tick.
     */
    public int idleInterval = -1;
    public SelectionSprite selectionSprite;
    public String[] extraProps;
    /**
     * Read by tick: for kinds other than 1, labels show only while this is false.
     */
    private boolean flipped;
    private static SeedRandom random = new SeedRandom(System.currentTimeMillis());
    private long lastTickTime;
    /**
     * Set by onBound from the HEAD attribute; when present, it replaces the clipWidth/clipHeight
     * box and chooses which animation is drawn.
     */
    private Header clipFrame;
    public short arriveRange = 48;
    public boolean disabled;
    public int clipWidth = 20;
    public int clipHeight = 20;
    public int health;

    public Npc(int kind, int id) {
        super(kind, id);
        // The message queue is taken from the scene only when its single argument is present;
        // otherwise the inherited value stays.
        if (GameMidlet.instance.getScene().session != null) {
            vm = GameMidlet.instance.getScene().session.vm;
        }
        ActorRegistry.registerActor(this);
    }

    public final void setSelectionSprite(SelectionSprite s) {
        // The old selection sprite is removed from the children only when a different one replaces
        // it, so setting the same one again keeps it.
        if (selectionSprite != null && selectionSprite != s) {
            removeChild(selectionSprite);
        }
        selectionSprite = s;
    }

    public final SelectionSprite getSelectionSprite() {
        return selectionSprite;
    }

    public final Drawable getBody() {
        // Body state 3 draws the "trans" child instead of "body".
        if (bodyState == 3) {
            return (Drawable) childrenByName.get("trans");
        }
        return (Drawable) childrenByName.get("body");
    }

    public final void drawEffects(Graphics g, int x, int y, boolean backMode) {
        Drawable body = getBody();
        // Falls back to the "default_npc" child; with neither present nothing is drawn.
        if (body == null && (body = (Drawable) childrenByName.get("default_npc")) == null) {
            return;
        }
        // The flip state is overridden only for this draw and restored afterwards, so the body
        // keeps its own setting.
        boolean wasFlipped = body.getFlipped();
        body.setFlipped(backMode);

        if (clipFrame != null) {
            // Kind 33 uses a fixed 24 by 14 clip instead of the head frame's size.
            if (getKind() == 33) {
                g.setClip(x, y, 24, 14);
            } else {
                g.setClip(x, y, clipFrame.width, clipFrame.height);
            }
            body.getSprite().atlas = body.getFrameBank();
            // The head frame's version chooses the animation; depth and colorType shift the
            // drawing position; the frame cycles with animTick modulo the animation's length.
            body.getSprite().drawPart(g,
                    clipFrame.version, AppContext.animTick % body.getSprite().measure(clipFrame.version),
                    x - clipFrame.depth, y - clipFrame.colorType);
        } else {
            // Kind 0 uses a fixed 25 by 18 clip.
            if (getKind() == 0) {
                g.setClip(x, y, 25, 18);
            } else {
                g.setClip(x, y, clipWidth, clipHeight);
            }
            body.getSprite().atlas = body.getFrameBank();

            body.getSprite().drawPart(g,
                    0, AppContext.animTick % body.getSprite().measure(0),
                    x - originX, y - originY);
        }
        body.setFlipped(wasFlipped);

        // The clip is reset to the full screen so later drawing is not cut to this box.
        g.setClip(0, 0, Colors.screenWidth, Colors.screenHeight);
    }

    /**
     * Draws the body sprite at <code>x</code>, <code>y</code>, clipped by the
     * head frame or else by clipWidth and clipHeight
     */
    public final void drawSpriteClipped(Graphics g, int x, int y, boolean backMode) {
        // Matches drawEffects except that no kind gets a fixed clip size.
        Drawable body = getBody();
        if (body == null && (body = (Drawable) childrenByName.get("default_npc")) == null) {
            return;
        }
        boolean wasFlipped = body.getFlipped();
        body.setFlipped(backMode);

        if (clipFrame != null) {
            g.setClip(x, y, clipFrame.width, clipFrame.height);
            body.getSprite().atlas = body.getFrameBank();
            body.getSprite().drawPart(g,
                    clipFrame.version, AppContext.animTick % body.getSprite().measure(clipFrame.version),
                    x - clipFrame.depth, y - clipFrame.colorType);
        } else {
            g.setClip(x, y, clipWidth, clipHeight);
            body.getSprite().atlas = body.getFrameBank();

            body.getSprite().drawPart(g,
                    0, AppContext.animTick % body.getSprite().measure(0),
                    x - originX, y - originY);
        }
        body.setFlipped(wasFlipped);

        g.setClip(0, 0, Colors.screenWidth, Colors.screenHeight);
    }

    public final int[] getEdgeRect() {
        // Returns x, y, width, height for the first EDGE entry whose frame range holds the body's
        // current frame, or null.
        Loadable attribute = findAttribute("EDGE");
        if (attribute != null) {
            EdgeBlock edges = (EdgeBlock) attribute;
            if (edges.edges == null || edges.edges.length <= 0) {
                return null;
            }
            Drawable body = getBody();
            // Assumes a body exists whenever an EDGE attribute is present.
            int animCode = body.getFrame();
            for (int i = 0; i < edges.edges.length; i++) {
                LayoutInfo edge = edges.edges[i];
                // -1 leaves that end of the frame range open
                if ((animCode >= edge.startFrame || edge.startFrame == -1) && (animCode < edge.endFrame || edge.endFrame == -1)) {
                    // X takes the smallest xs value and Y the largest ys value. If X is not below
                    // Y, null is returned. Example: xs {4, 10} and ys {12, 8} give X 4, Y 12 and
                    // width 8.
                    int X = 1000, Y = -1000;
                    for (int a = 0; a < edge.xs.length; ++a) {
                        if (edge.xs[a] < X) {
                            X = edge.xs[a];
                        }
                        if (edge.ys[a] > Y) {
                            Y = edge.ys[a];
                        }
                    }
                    if (X >= Y) {
                        return null;
                    }
                    // Left is x + body.offsetX + X; the vertical offset comes from edge.w and the
                    // height from edge.h.
                    return new int[]{x + body.offsetX + X, y + body.offsetY + edge.w,
                                Y - X, edge.h};
                }
            }
        }
        return null;
    }

    public void tick() {
        try {
            // Order: base tick, then update, then child layout only while enabled.
            super.tick();
            update();
            if (this.isEnabled()) {
                layoutChildren();
            }
            // Labels are driven here only in fullscreen, with a player set and mode 0.
            if (Settings.fullscreen && Constants.player != null && mode == 0) {
                if (getKind() != 0) {
                    if (TargetFinder.filterTarget(this) == null) {
                        // An actor that cannot be targeted shows labels only if it is a toggle
                        // sprite.
                        if (this instanceof ToggleSprite) {
                            setLabelsVisible(true);
                        } else {
                            setLabelsVisible(false);
                        }
                    } else {
                        // Labels show only when the focus target is within Settings.labelRange on both axes.
                        if (Math.abs(x - GameState.instance.player.x) < Settings.labelRange && Math.abs(y - GameState.instance.player.y) < Settings.labelRange) {
                            if (getKind() != 1) {
                                setLabelsVisible(!flipped);
                            } else {
                                // Kind 1 shows labels only when it is the player's selection
                                // sprite and sound is on.
                                if (this == Constants.player.selectionSprite) {
                                    setLabelsVisible(Settings.soundOn);
                                } else {
                                    setLabelsVisible(false);
                                }
                            }
                        } else {
                            setLabelsVisible(false);
                        }
                    }
                }
            }

            if (idleInterval <= 0) {
                return;
            }
            // The first call only records the time, so the first command waits a full interval.
            // Example: idleInterval 3000 sends at most one command per three seconds.
            if (lastTickTime != 0) {
                if (System.currentTimeMillis() - lastTickTime > idleInterval) {
                    lastTickTime = System.currentTimeMillis();
                    int r = random.nextBounded(100);
                    sendCommand(20123, new Integer(r));
                }
            } else {
                lastTickTime = System.currentTimeMillis();
            }
        } catch (Exception e) {
            // Exceptions are printed and swallowed, so tick never throws.
            e.printStackTrace();
        }
    }

    public void draw(Graphics g, int pivotWorldX, int pivotWorldY) {
        if (isHidden()) {
            return;
        }
        g.setClip(0, 0, Colors.screenWidth, Colors.screenHeight);
        try {
            // Effects are painted around the body: first with back mode true, then with it false.
            paintEffects(g, pivotWorldX, pivotWorldY, true);
            paint(g, pivotWorldX, pivotWorldY);
            paintEffects(g, pivotWorldX, pivotWorldY, false);
        } catch (Exception e) {
        }
    }

    public final void paintNow(Graphics g, int pivotWorldX, int pivotWorldY) {
        draw(g, pivotWorldX, pivotWorldY);
    }

    public final void clearChildren() {
        super.clearChildren();
        // Clearing the actor the player has selected also clears focus.
        if (null != Constants.player && Constants.player.selectionSprite == this) {
            GameState.clearFocus();
        }
    }

    public final void setState(int state) {
        this.bodyState = state;
    }

    public final void setLabelsVisible(boolean visible) {
        // Mode 0 passes visibility through, mode 2 only allows showing, mode 1 always hides, and
        // other modes ignore the call.
        if (mode == 0) {
            super.setLabelsVisible(visible);
        } else if (mode == 2 && visible) {
            super.setLabelsVisible(true);
        } else if (mode == 1) {
            super.setLabelsVisible(false);
        }

    }

    public final void setAlias(String alias, String value) {
        // A value is bound only if Logger.accepts it for this actor's team.
        if (Logger.accepts(value, team)) {
            super.setAlias(alias, value);
        }
    }

    public final String unbind(String localAlias) {
        // After removal, a matching name in extraProps restores its paired value through the base
        // setter, skipping the Logger check.
        String value = super.unbind(localAlias);
        if (value != null) {
            Logger.log(value);
        }
        if (extraProps != null) {
            int idx = -1;
            for (int i = 0; i < extraProps.length; i += 2) {
                if (localAlias.equals(extraProps[i])) {
                    idx = i;
                    break;
                }
            }
            if (idx != -1) {
                super.setAlias(localAlias, extraProps[idx + 1]);
            }
        }
        return value;
    }

    public final String getBodyProperty(String name) {
        Drawable body = (Drawable) childrenByName.get("body");
        if (body != null) {
            return body.getProperty(name);
        }
        return null;
    }

    public final void onBound(String name) {
        // apply extra properties that neither the body nor this object defines
        Drawable body;
        if (null != extraProps) {
            if ((body = (Drawable) childrenByName.get("body")) != null) {
                // Pairs are name then value, walked from the last pair backward.
                for (int i = extraProps.length - 2; i >= 0; i -= 2) {
                    if (!body.hasProperty(extraProps[i]) && !aliases.containsKey(extraProps[i] + "")) {
                        super.setAlias(extraProps[i], extraProps[i + 1]);
                    }
                }
            }
        }
        Loadable head;
        if ((head = findAttribute("HEAD")) != null) {
            // clipFrame is refreshed on every binding and cleared when no HEAD attribute exists.
            clipFrame = (Header) head;
        } else {
            clipFrame = null;
        }

        super.onBound(name);
    }

    public boolean canClose() {
        // Closable only when the base class allows it and the actor is not disabled.
        if (super.canClose() && !disabled) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Generates a set of count points according to min/max radius setting
     */
    public static int[] randomPoints(int origX, int origY, int minR, int maxR, int count) {
        // Points are stored as x then y. Each coordinate independently adds minR plus
        // randomInRange(0, span) to the origin. Example: origin 100,100 with minR 10 and maxR 20
        // gives 110 plus randomInRange(0, 10) on each axis.
        int[] result = new int[count << 1];
        int span = maxR - minR;
        for (int i = 0; i < count; ++i) {
            result[i << 1] = ByteReader.randomInRange(0, span) + minR + origX;
            result[(i << 1) + 1] = ByteReader.randomInRange(0, span) + minR + origY;
        }
        return result;
    }

    public final void setFlipped(boolean flip) {
        flipped = flip;
    }

    public final boolean isFlipped() {
        return flipped;
    }

    public final boolean hasNoItems() {
        // True exactly when no aliases are bound.
        if (aliases.size() == 0) {
            return true;
        }
        return false;
    }

    public final void tryMove(byte dir) {
        direction = dir;
    }

    public final byte getDirection2() {
        return direction;
    }

    public final void setMode(byte value) {
        mode = value;
    }

    public final void setSpeed(int value) {
        speed = (short) value;
        // Debug mode doubles the speed after it is truncated to short.
        if (Settings.debugMode) {
            speed <<= 1;
        }
    }
    public int serverY;
    public int markerColor;
    public int ammo;
    public int xp;
    public int tagFrame;
    public int layer = -1;
    public int hitRadius;
    public int hitMargin;
    public int serverX;
    public int markerAltColor;
    public int team;
    public Object tag;
    // values only scripts read and write
    public int score, counter, cooldown, energy;

    /** An actor a script makes, of the class the server's kinds give, at x, y facing dir. */
    public static Npc create(int kind, int id, int x, int y, int dir) {
        Npc npc;
        // Kinds 1, 2, 7, 8 and 33 get their subclasses; any other kind becomes a plain Npc.
        switch (kind) {
            case 1:
                npc = new PlainSprite(id);
                break;
            case 2:
                npc = new TrackedSprite(id);
                break;
            case 7:
                npc = new ValueSprite(id);
                break;
            case 8:
                npc = new ToggleSprite(id);
                break;
            case 33:
                npc = new SelectionSprite(id);
                break;
            default:
                npc = new Npc(kind, id);
        }
        // Position and direction are set after construction, so constructors see the defaults.
        npc.setPosition(x, y);
        npc.setDirection(dir);
        return npc;
    }
}
