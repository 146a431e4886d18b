/*
 * Static helpers that steer widgets over the loaded room's collision grid, held in Colors.grid.
 * The two startPath methods first reset the widget's pathFollower. They plan a route only when a
 * grid is loaded; without one they return false, and the old route is still cleared. faceActor
 * turns a widget toward another actor. queueMovePath feeds fixed points into the widget's
 * moveQueue and marks the widget as moving.
 */
package unnamed;

public final class Collision {
    /** Off, actors move through the room's cells. */
    public static boolean enabled = true;

    /** The collision cells of the loaded room, null when none is. */
    public static byte[][] getCells() {
        return Colors.grid == null ? null : Colors.grid.flags;
    }

    /**
     * Returns true when names is null or empty, and false at the first name that has no matching
     * child.
     */
    public static boolean hasAllNames(Widget widget, String[] names) {
        boolean result = true;
        for (int i = 0; names != null && i < names.length; i++)
            if (!widget.hasChild(names[i]))
                return false;
        return result;
    }
    /**
     * A negative speed means the widget's own speed. The -1 passed to the follower stands for a
     * fixed point with no target actor.
     */
    public static boolean startPath(Widget widget, int arriveRange, int goalX, int goalY,
                                    int speed, int[] doneParams, boolean forced) {
        boolean found = false;
        widget.pathFollower.reset();
        if (Colors.grid != null) {
            if (speed < 0) speed = widget.speed;
            found = widget.pathFollower.startPath(widget.x, widget.y,
                    goalX, goalY, arriveRange, speed, -1, doneParams, forced);
        }
        return found;
    }

    /**
     * Uses the target's position at the moment of the call, and passes the target's id to the
     * follower along with it.
     */
    public static boolean startPathToWidget(Widget widget, int arriveRange, int speed,
                                            Widget target, int[] doneParams, boolean forced) {
        boolean found = false;
        widget.pathFollower.reset();
        if (Colors.grid != null) {
            if (speed < 0) speed = widget.speed;
            found = widget.pathFollower.startPath(
                    widget.x, widget.y, target.x, target.y,
                    arriveRange, speed, target.getId(), doneParams, forced);
        }
        return found;
    }
    /**
     * Does nothing when the id is not found or the widget already faces that way. While walking,
     * only the direction field changes; turnTo is called only when the widget is not walking.
     */
    public static void faceActor(Widget widget, int targetId, boolean refresh) {
        Stage target = ActorRegistry.findActor(targetId);
        if (target != null) {
            int dir = ByteReader.heading(widget.x, widget.y, target.x, target.y, widget.fourWay);
            if (dir == widget.getDirection())
                return;
            if (!widget.isWalking())
                widget.turnTo(dir);
            widget.direction = (byte) dir;
            if (refresh)
                widget.onLayoutChanged();
        }
    }
    /**
     * points holds flat x,y pairs, and an odd last element is ignored; {10,20,30,40} queues two
     * points. Entries are added after whatever moveQueue already holds.
     */
    public static void queueMovePath(Widget widget, boolean withEnd, int speed,
                                     int endX, int endY, int[] points) {
        widget.pathFollower.clearPath();
        for (int i = 0; i < points.length >> 1; i++)
            widget.moveQueue.addElement(new int[] { points[i << 1], points[(i << 1) + 1] });
        if (withEnd)
            widget.moveQueue.addElement(new int[] { endX, endY });
        widget.queueSpeed = speed;
        widget.moving = true;
    }
}
