/*
 * Runs the player's per-frame control. update turns direction presses into a direction for
 * changeState, keeps a walk-to selection moving along a path, keeps a target within range,
 * notifies newly touched actors and reports the position to the server no faster than Settings
 * allows. needsRetarget is shared static state: within this class update and clearFocus set it,
 * resume restores it, and selectNearest and suspend clear it. Constants.player.selectedTarget is
 * changed here only by setTarget and clearFocus. The single instance is created when the class
 * loads.
 */
package unnamed;

import java.io.IOException;

public final class GameState {

    public static TargetFinder targetSelector = new TargetFinder();
    /**
     * Last position sent by moveTo, which reportPosition measures movement against.
     */
    public int lastX;
    public int lastY;
    public Npc player;
    /**
     * Clock time of the last successful position send.
     */
    private static int lastSendTime;
    private Npc lastCollider;
    public static boolean needsRetarget;
    /**
     * suspended and savedRetarget let resume restore the needsRetarget value saved by suspend.
     */
    private boolean suspended;
    private boolean savedRetarget;
    public static boolean restricted;
    /**
     * Mode 1 ignores presses when calling changeState, mode 2 also keeps the current direction,
     * and mode 3 skips reporting and changeState altogether.
     */
    public static byte moveMode;
    /**
     * Walk-to selection set by select: the actor id (0 for none), its name and its position when
     * chosen.
     */
    public static int selectedId;
    public static String selectedName;
    public static int selectedX;
    public static int selectedY;
    public static GameState instance;

    private GameState() {
        targetSelector = new TargetFinder();
    }

    public final void setPlayer(final Npc player) {
        this.player = player;
    }

    public final void update() {
        // While the player is moving or a script load is pending, only the position is reported.
        if (this.player.moving || CommandRunner.loadState != -1) {
            this.reportPosition();
            return;
        }

        byte direction = this.player.getDirection();
        boolean consumed = false;

        // Press codes 1, 2, 3 and 0 are checked in that order and map to directions 0, 2, 1 and 3;
        // only the first one found is consumed.
        if (InputState.consumePress(1, false)) {
            direction = 0;
            consumed = true;
        } else if (InputState.consumePress(2, false)) {
            direction = 2;
            consumed = true;
        } else if (InputState.consumePress(3, false)) {
            direction = 1;
            consumed = true;
        } else if (InputState.consumePress(0, false)) {
            direction = 3;
            consumed = true;
        }

        // A direction press drops the walk-to selection. Without one, and while the player is not
        // enabled, a pending selection restarts the path toward the actor's current position, or
        // toward the stored point once the actor is gone.
        if (consumed) {
            selectedId = 0;
            selectedName = null;
        } else {
            if (selectedId != 0) {
                if (!this.player.isEnabled()) {
                    final Stage obj = ActorRegistry.findActor(selectedId);
                    if (obj != null) {
                        this.player.pathFollower.startPath(this.player.x, this.player.y, obj.x, obj.y, 20, this.player.speed, -1, null, true);
                    } else {
                        this.player.pathFollower.startPath(this.player.x, this.player.y, selectedX, selectedY, 0, this.player.speed, -1, null, true);
                    }
                }
            }
        }

        // Press code 4 with a target sends it 10900 with 1 and ends this frame's update there.
        if (InputState.consumePress(4, true) && Constants.player.selectedTarget != null) {
            Constants.player.selectedTarget.sendCommand(10900, new Integer(1));
            return;
        }

        // A missing target, or one farther than Settings.targetDropRange, is dropped and a new one is
        // requested.
        if (this.player.isEnabled() || this.player.pathFollower.pathActive) {
            if (Constants.player.selectedTarget == null) {
                this.resume();
                needsRetarget = true;
            } else if (this.getTargetDistance() > Settings.targetDropRange) {
                this.resume();
                setTarget(null);
                needsRetarget = true;
            }
            // needsRetarget is left set here. Within this class only selectNearest and suspend
            // clear it, so the lookup repeats each frame until then. A found widget with targetable
            // false counts as none.
            if (needsRetarget) {
                Widget cursor = null;
                if (Colors.instance != null) {
                    cursor = targetSelector.findNearest();
                    if (cursor != null && !cursor.targetable) {
                        cursor = null;
                    }
                }
                setTarget(cursor);
            }
        }

        if (this.player.isEnabled()) {
            final Npc coll = (Npc) TargetFinder.findCollider();
            try {
                // A collider is notified with 10900 and 0 once, and lastCollider remembers it so
                // it is not notified again next frame. While restricted, only ToggleSprite
                // colliders are notified and remembered. Errors from the notification are ignored.
                if (coll != null && coll != this.lastCollider) {
                    if (!restricted || coll instanceof ToggleSprite) {
                        (this.lastCollider = coll).sendCommand(10900, new Integer(0));
                    }
                }
            } catch (Exception ex) {
                // ignore collision detection errors
            }
            if (null == coll) {
                this.lastCollider = null;
            }
        }

        // A direction press cancels an active path, restores the saved retarget flag and reports
        // 10121 with the path's doneParams.
        if (consumed && this.player.pathFollower.pathActive) {
            this.player.pathFollower.reset();
            this.resume();
            this.player.sendCommand(10121, this.player.pathFollower.doneParams);
        }

        // A handled pending command counts as a press for changeState.
        if (this.player.pendingCommand.handled) {
            consumed = true;
        }

        if (moveMode == 1) {
            consumed = false;
        } else if (moveMode == 2) {
            consumed = false;
            direction = this.player.getDirection();
        }

        if (moveMode != 3) {
            this.reportPosition();
            this.player.changeState(direction, consumed, false);
        }
    }

    private void reportPosition() {
        // Throttled by Settings.sendInterval. Sends when the player is hidden or has moved more
        // than Settings.sendDistance on either axis; example: with a distance of 8, lastX 100 and
        // a new x of 109 give 9, which sends. Opcode 2 goes out even when moveTo is skipped for an
        // unwalkable spot.
        if (Clock.now() - GameState.lastSendTime < Settings.sendInterval) {
            return;
        }
        final int[] buf = this.player.getPositionAndDirection(0);
        final int lastMoveDx = Math.abs(buf[1] - this.lastX);
        final int lastMoveDy = Math.abs(buf[2] - this.lastY);
        boolean needsSend = false;
        if (this.player.hidden) {
            needsSend = true;
        } else if (lastMoveDx > Settings.sendDistance || lastMoveDy > Settings.sendDistance) {
            needsSend = true;
        }
        if (needsSend) {
            if (this.player.parent == null || Colors.isWalkable(this.player.x, this.player.y)) {
                this.moveTo(buf[1], buf[2]);
            }
            Network.sendOpcode(2);
        }
    }

    public final void moveTo(final int x, final int y) {
        // Mirrors the position onto Constants.player when the player is a different object.
        if (this.player != Constants.player) {
            Constants.player.setPosition(x, y);
        }
        // An unchanged position sends nothing and leaves lastSendTime as it was.
        if (this.lastX == x && this.lastY == y) {
            return;
        }
        final Command2 buffer = new Command2(1638);
        try {
            // Coordinates go out as 16-bit shorts, so values outside the short range are
            // truncated.
            buffer.writeShort((short) x);
            buffer.writeShort((short) y);
            Connection.send(buffer);
            // The last values change only after a successful send, so after an IOException the
            // next call with the same position sends again.
            GameState.lastSendTime = Clock.now();
            this.lastX = x;
            this.lastY = y;
        } catch (final IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tells the current target it is deselected with 10100 and 0, clears it, and has update pick a
     * new one.
     */
    public static void clearFocus() {
        if (Constants.player.selectedTarget != null) {
            Constants.player.selectedTarget.sendCommand(10100, new Integer(0));
            Constants.player.selectedTarget = null;
        }
        GameState.needsRetarget = true;
    }

    /**
     * Passing the current target does nothing. The old target is deselected first, and the new one
     * is selected with 10100 and 1 only if it is not active; otherwise the player ends with no
     * target.
     */
    private static void setTarget(final Widget target) {
        if (target == Constants.player.selectedTarget) {
            return;
        }
        if (Constants.player.selectedTarget != null) {
            Constants.player.selectedTarget.sendCommand(10100, new Integer(0));
            Constants.player.selectedTarget = null;
        }
        if (target != null && !target.active) {
            target.sendCommand(10100, new Integer(1));
            Constants.player.selectedTarget = target;
        }
    }

    /**
     * Steps the selection through nearby actors in order of distance from the player position.
     */
    public final void selectNearest() {
        // Clearing the flag here ends the per-frame lookup in update.
        GameState.needsRetarget = false;
        if (Colors.instance != null) {
            final TargetFinder finder = GameState.targetSelector;
            final Widget current = Constants.player.selectedTarget;
            final int range = Settings.targetRange;
            int nearestIndex = -1;
            final Widget origin = GameMidlet.instance.getPlayer();
            final int cx = origin.x;
            final int cy = origin.y;
            int used = 0;
            final int size = ActorRegistry.activeActors.size();
            // pairs holds distance and actor index side by side, two ints per candidate.
            final int[] pairs = new int[ActorRegistry.activeActors.size() << 1];
            int curIdx = -1;
            int i = 0;
            while (i < size) {
                final Npc currentActor;
                // The player itself, ToggleSprite, SelectionSprite and active actors are never
                // candidates.
                if ((currentActor = (Npc) ActorRegistry.activeActors.elementAt(i)) != GameMidlet.instance.getPlayer() && !(currentActor instanceof ToggleSprite) && !(currentActor instanceof SelectionSprite) && !currentActor.active) {
                    if (currentActor == current) {
                        curIdx = i;
                    }
                    // The distance includes hitRadius. Only values under Settings.targetRange that
                    // pass filterTarget qualify.
                    final int dist = ByteReader.distance(cx, cy, currentActor.x, currentActor.y) + currentActor.hitRadius;
                    if (dist < range && TargetFinder.filterTarget(currentActor) != null) {
                        pairs[used++] = dist;
                        pairs[used++] = i;
                    }
                }
                i++;
            }
            final int candidates = used >> 1;
            if (candidates > 0) {
                finder.shellSort(pairs, candidates);
                // With the current target among the candidates, the next farther one is chosen,
                // wrapping to the nearest after the last; with no current target the nearest is
                // chosen. A current target that is registered but not a candidate matches no pair,
                // so the loop ends and the target is cleared. Example: sorted pairs 5,2, 9,0, 14,4
                // with current index 0 at k=2 pick pairs[5], actor 4, and current 4 wraps to
                // pairs[1], actor 2.
                if (curIdx != -1) {
                    int k = 0;
                    while (k < used) {
                        if (pairs[k + 1] == curIdx) {
                            if (k >> 1 < candidates - 1) {
                                nearestIndex = pairs[k + 2 + 1];
                                setTarget((nearestIndex == -1) ? null : (Npc) ActorRegistry.activeActors.elementAt(nearestIndex));
                                return;
                            }
                            nearestIndex = pairs[1];
                            setTarget((nearestIndex == -1) ? null : (Npc) ActorRegistry.activeActors.elementAt(nearestIndex));
                            return;
                        }
                        else {
                            k += 2;
                        }
                    }
                }
                else {
                    nearestIndex = pairs[1];
                }
            }
            setTarget((nearestIndex == -1) ? null : (Npc) ActorRegistry.activeActors.elementAt(nearestIndex));
            return;
        }
        setTarget(null);
    }

    public final int getTargetDistance() {
        // Needs a selected target; update calls it only after checking for one.
        return ByteReader.distance(Constants.player.selectedTarget.x, Constants.player.selectedTarget.y, this.player.x, this.player.y);
    }

    public final void selectById(final int id) {
        Widget target;
        // With Colors.instance set, the actor must pass filterTarget, and a null result clears the
        // target.
        if (Colors.instance != null) {
            target = TargetFinder.filterTarget(ActorRegistry.findActor(id));
        }
        else {
            target = ActorRegistry.findActor(id);
        }
        setTarget(target);
    }

    public final boolean select(final int id) {
        boolean found = false;
        final Widget obj;
        // Only actors in the same group and subgroup as Constants.player qualify. The selection is
        // stored even if no path starts. 1687 is sent and true returned only when the path starts.
        if ((obj = ActorRegistry.findActor(id)) != null && obj.getGroup() == Constants.player.getGroup() && obj.getSubGroup() == Constants.player.getSubGroup()) {
            GameState.selectedId = id;

            GameState.selectedName = obj.getName();
            // The path aims at the actor's position at the moment of selection, while update later
            // follows the actor itself.
            GameState.selectedX = obj.x;
            GameState.selectedY = obj.y;
            if (found = this.player.pathFollower.startPath(this.player.x, this.player.y, GameState.selectedX, GameState.selectedY, 20, this.player.speed, -1, null, true)) {
                final Command2 buffer = new Command2(1687);
                try {
                    buffer.writeInt(id);
                    Connection.send(buffer);
                }
                catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return found;
    }

    public static void resetSelection(final boolean notify) {
        // 1688 is sent only when notify is set and a selection exists; selectedX and selectedY
        // keep their values.
        if (notify && GameState.selectedId != 0) {
            Connection.send(new Command2(1688));
        }
        GameState.selectedId = 0;

        GameState.selectedName = null;
    }

    public final void suspend() {
        // Saves needsRetarget and stops retargeting until resume. update calls resume whenever the
        // target is lost, which also ends the suspension.
        this.savedRetarget = GameState.needsRetarget;
        GameState.needsRetarget = false;
        this.suspended = true;
    }

    public final void resume() {
        // Restores the saved flag only after a suspend; otherwise needsRetarget is left alone.
        if (this.suspended) {
            GameState.needsRetarget = this.savedRetarget;
        }
        this.suspended = false;
    }

    /** Set by scripts: whether the HUD is hidden, the round count and the last object. */
    public static boolean hudHidden;
    public static int roundCount;
    public static Object lastObject;
    /** Where the player first entered the world. */
    public int spawnX;
    public int spawnY;

    public final int countActive() {
        return ActorRegistry.activeActors.size();
    }

    public final boolean hasFlag(int flag) {
        // True when any bit of flag is set in the player's flags; example: flags 4 and flag 6 give
        // true.
        return (this.player.flags & flag) != 0;
    }

    public final void show() {
        hudHidden = false;
    }

    public final void hide() {
        hudHidden = true;
    }

    /** Drops the walk-to selection, without telling the server, and the target. */
    public static void resetAll() {
        resetSelection(false);
        clearFocus();
    }

    /** The server's stop (1689) ends the game loop. */
    public static void setRunning(final boolean running) {
        GameMidlet.running = running;
    }

    static {
        // The constructor replaces targetSelector, so the finder from the field initializer is
        // dropped when the instance is built.
        GameState.instance = new GameState();
    }
}
