package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Base of the world actors: an id and a kind, the script that receives the actor's events, a tree
 * of attached actors, and path following on top of the drawing and movement of Stage.
 */
public class Widget extends Stage implements TriggerListener {

    private int id;
    private byte kind;
    /** The script VM that receives this actor's events. */
    public CommandDispatcher vm;
    public Widget parent;
    private Vector attached = new Vector();
    private int[] data;
    public int flags;
    public byte status;
    private String name;
    public Pathfinder pathFollower;
    public Vector moveQueue = new Vector();
    public int queueSpeed;
    public boolean moving;
    public boolean locked;
    public Object lastTarget;
    /** Headings are taken among four directions, as Stage.setDirection keeps them. */
    public boolean fourWay = true;
    public boolean dirty;
    public boolean selected;
    public boolean targetable = true;
    public boolean interactive = true;
    public boolean active;
    public boolean paused;
    public boolean hidden;
    public boolean culled;
    public boolean canPath = true;
    /** The last command handed to this actor with its event; a handled one counts as input. */
    public Command2 pendingCommand = new Command2(new byte[2]);
    /** Draw offset of the body from the position. */
    public int originX;
    public int originY;
    /** Body state; 3 draws the "trans" part. */
    public int bodyState;
    public int group;
    public int subGroup;
    public int height;

    public Widget(int kind, int id) {
        this.kind = (byte) kind;
        this.id = id;
        pathFollower = new Pathfinder(this);
        // Needs GameMidlet.instance set; the tween it returns is pointed at this actor.
        tween = GameMidlet.instance.getMenuManager();
        tween.actor = this;
        animating = true;
        requestUpdate(true);
    }

    /** The body state, for the script natives 12323 and 12353. */
    public int getState() {
        return bodyState;
    }

    public void setState(int state) {
        bodyState = state;
    }

    public final void resetState() {
        setState(0);
    }

    public final int getId() {
        return id;
    }

    public final byte getKind() {
        return kind;
    }

    /**
     * Hands event id to the script as GameNotify(id, actor, payload), an Object[] payload spread
     * over the arguments as Session.callFunction does: Integers by value, the rest as handles.
     * Event 20122 also shows (1) or hides (0) the actor.
     */
    public void sendCommand(int event, Object payload) {
        // Recorded even when no vm is attached.
        if (payload instanceof Command2) {
            pendingCommand = (Command2) payload;
        }
        // The payload of event 20122 must be an Integer. Anything else, including null, throws
        // before the script is called.
        if (event == 20122) {
            animating = ((Integer) payload).intValue() == 1;
        }
        if (vm != null) {
            // A non-array payload becomes a single argument. Event 7 with {Integer 5, "a"} gives
            // {7, handle of this actor, 5, handle of "a"}.
            Object[] values = payload instanceof Object[] ? (Object[]) payload : new Object[]{payload};
            int[] args = new int[values.length + 2];
            args[0] = event;
            args[1] = EtfVm.storeObject(this);
            for (int i = 0; i < values.length; i++) {
                args[i + 2] = values[i] instanceof Integer ? ((Integer) values[i]).intValue() : EtfVm.storeObject(values[i]);
            }
            // Holding the vm's lock keeps this call from interleaving with other code synchronized
            // on the same vm.
            synchronized (vm) {
                vm.callExport("GameNotify", args);
            }
        }
    }

    /** A trigger of this actor's animation calls the script function triggerId with the drawable's serial and the payload. */
    public void sendPayload(int triggerId, int serial, Object payload) {
        // A trigger id of 0 or below calls nothing. Unlike sendCommand, the payload always goes as
        // a handle, even when it is an Integer.
        if (vm != null && triggerId > 0) {
            vm.callIndex(triggerId, new int[]{serial, EtfVm.storeObject(payload)});
        }
    }

    public final void addChild(Widget child) {
        // Detaching from the old parent first keeps a child in only one list. Re-adding a child to
        // the same parent moves it to the end.
        if (child.parent != null) {
            child.parent.removeChild(child);
        }
        child.parent = this;
        attached.addElement(child);
    }

    public final void removeChild(Widget child) {
        // parent is cleared only if the child was in this list, so a stranger's parent is left as
        // it was.
        if (attached.removeElement(child)) {
            child.parent = null;
        }
    }

    public final void removeAllChildren() {
        // Repeats until the list is empty, and every removed child ends with parent null.
        while (attached.size() > 0) {
            removeChild((Widget) attached.lastElement());
        }
    }

    /** Attached actors stand on this actor's position. */
    public final void layoutChildren() {
        // Children are placed at exactly this actor's x and y, with no offset. Their own children
        // move only when they lay out in turn.
        for (int i = 0; i < attached.size(); i++) {
            ((Widget) attached.elementAt(i)).setPosition(x, y);
        }
    }

    /**
     * Returns the stored array itself, so changes the caller makes to it reach the actor.
     */
    public final int[] getData() {
        return data;
    }

    public final void setData(int[] data) {
        this.data = data;
    }

    public final void setFlags(int flags) {
        this.flags = flags;
    }

    public final int getFlags() {
        return flags;
    }

    public final byte getStatus() {
        return status;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    /** The zone pair the server gives every actor; only actors of the player's zone are picked. */
    public final int getGroup() {
        return group;
    }

    public final int getSubGroup() {
        return subGroup;
    }

    /** Hidden actors wait until their animations and effects have ended. */
    public boolean canClose() {
        return !isBusy();
    }

    /** Per-frame step: follows the current path. */
    public void tick() {
        if (pathFollower.pathActive) {
            pathFollower.advance();
        }
    }

    public void draw(Graphics g, int x, int y) {
        paint(g, x, y);
    }

    public final boolean isHidden() {
        return hidden;
    }

    /** Sets the heading and whether the actor walks it; a change or force asks for an update. */
    public final void changeState(int dir, boolean walking, boolean force) {
        // Without force, an unchanged heading and walking state request no update.
        if (force || dir != status || walking != isEnabled()) {
            status = (byte) dir;
            setDirection(dir);
            setEnabled(walking);
            requestUpdate(true);
        }
    }

    /** True while the actor walks, by direction or by a tween. */
    public final boolean isWalking() {
        return isEnabled() || tween.moving;
    }

    /**
     * Forcing the change makes it request an update even when dir equals the current heading.
     */
    public final void turnTo(int dir) {
        changeState(dir, isEnabled(), true);
    }

    /** Actors with flag 4 search paths and probe moves against cells of mask 4 instead of 2. */
    public final boolean isModal() {
        return (flags & 4) != 0;
    }

    /** A finished path stops the walk. */
    public final void stopWalking() {
        // Keeps the heading. If the actor was not walking, nothing changes and no update is
        // requested.
        changeState(status, false, false);
    }

    /** Nothing reads a sprite's anchor map or animation delay, so they are not kept. */
    public final void setAnchorMap(short anchorMap) {
    }

    public final void setAnimDelay(int animDelay) {
    }

    /** Puts the actor at x, y; snap also drops its path and tween. */
    public final void setPositionFlag(int x, int y, boolean snap) {
        setPosition(x, y);
        // Without snap, the path and tween carry on from the new position.
        if (snap) {
            pathFollower.reset();
        }
    }

    /** Column and row of the room tile under the actor. */
    public final int getTileX() {
        TileMap2 map = GameMidlet.instance.getScene().data;
        // With no map loaded, the pixel position is returned unchanged.
        return map == null ? x : map.toTileX(x);
    }

    public final int getTileY() {
        TileMap2 map = GameMidlet.instance.getScene().data;
        return map == null ? y : map.toTileY(y);
    }
}
