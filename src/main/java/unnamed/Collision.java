package unnamed;

public final class Collision {
    /** Off, actors move through the room's cells. */
    public static boolean enabled = true;

    /** The collision cells of the loaded room, null when none is. */
    public static byte[][] getState() {
        return Colors.grid == null ? null : Colors.grid.flags;
    }

    public static boolean hasAllNames(Widget widget, String[] names) {
        boolean result = true;
        for (int i = 0; names != null && i < names.length; i++)
            if (!widget.hasChild(names[i]))
                return false;
        return result;
    }
    public static boolean startPath(Widget widget, int walkSpeed, int goalX, int goalY,
                                    int passability, int[] tileResult, boolean success) {
        boolean found = false;
        widget.pathFollower.reset();
        if (Colors.grid != null) {
            if (passability < 0) passability = widget.speed;
            found = widget.pathFollower.startPath(widget.x, widget.y,
                    goalX, goalY, walkSpeed, passability, -1, tileResult, success);
        }
        return found;
    }

    public static boolean startPathToWidget(Widget widget, int walkSpeed, int passability,
                                            Widget target, int[] tileResult, boolean success) {
        boolean found = false;
        widget.pathFollower.reset();
        if (Colors.grid != null) {
            if (passability < 0) passability = widget.speed;
            found = widget.pathFollower.startPath(
                    widget.x, widget.y, target.x, target.y,
                    walkSpeed, passability, target.getId(), tileResult, success);
        }
        return found;
    }
    public static void moveTo(Widget widget, int targetId, boolean success) {
        Stage target = ActorRegistry.findActor(targetId);
        if (target != null) {
            int dir = ByteReader.heading(widget.x, widget.y, target.x, target.y, widget.ready);
            if (dir == widget.getDirection())
                return;
            if (!widget.state2())
                widget.turnTo(dir);
            widget.direction = (byte) dir;
            if (success)
                widget.onLayoutChanged();
        }
    }
    public static void queueMovePath(Widget widget, boolean success, int speed,
                                     int endX, int endY, int[] tileResult) {
        widget.pathFollower.clearPath();
        for (int i = 0; i < tileResult.length >> 1; i++)
            widget.moveQueue.addElement(new int[] { tileResult[i << 1], tileResult[(i << 1) + 1] });
        if (success)
            widget.moveQueue.addElement(new int[] { endX, endY });
        widget.speed2 = speed;
        widget.moving = true;
    }
}
