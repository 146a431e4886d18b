/*
 * Moves its owner widget along a grid path. startPath asks Colors.pathMap for the cells between
 * two points and turns them into pixel waypoints. advance, called repeatedly, steers the owner's
 * tween to the first waypoint and drops waypoints as they are reached. It stops when the list
 * empties or the owner comes within arriveRange of the goal or of a followed actor. On completion
 * a path that is not forced resets and sends command 10120 with doneParams, while a forced path
 * keeps following targetId, replanning when the target moves out of range.
 */
package unnamed;

import java.util.Vector;

public final class Pathfinder
{
  public Pathfinder(Widget owner)
  {
    waypoints = new Vector();
    this.owner = owner;
  }
  
  public final void advance()
  {
    if (waypoints.size() > 0)
    {
      // The goal is the last waypoint, unless a target actor exists, in which case its current
      // position replaces the goal.
      short[] point = (short[])waypoints.lastElement();
      short[] target = new short[] { point[0], point[1] };
      Stage targetActor;
      if ((targetId != -1) && ((targetActor = ActorRegistry.findActor(targetId)) != null))
      {
        target[0] = (short)targetActor.x;
        target[1] = (short)targetActor.y;
      }
      // An arriveRange of 0 turns off early arrival, so the owner walks every waypoint.
      if ((arriveRange > 0) && (ByteReader.distance(owner.x, owner.y, target[0], target[1]) <= arriveRange))
      {
        owner.tween.finishMove(true);
        waypoints.removeAllElements();
      }
      else
      {
        point = (short[])waypoints.firstElement();
        // A reached waypoint is removed and advance recurs in the same call, so several waypoints
        // at the owner's position are consumed at once.
        if ((owner.x == point[0]) && (owner.y == point[1]))
        {
          waypoints.removeElementAt(0);
          advance();
          return;
        }
        // moveTo is issued only when the head waypoint changes, so repeated calls do not restart a
        // tween already under way.
        if ((lastWaypoint == null) || (lastWaypoint[0] != point[0]) || (lastWaypoint[1] != point[1]))
        {
          owner.tween.moveTo(point[0], point[1], moveSpeed);
          lastWaypoint = point;
        }
      }
    }
    if (waypoints.size() == 0) {
      if (!forced)
      {
        // The completion params are read before reset clears them, then sent after the owner
        // stops walking.
        int[] params = doneParams;
        reset();
        owner.stopWalking();
        if (params != null) {
          owner.sendCommand(10120, params);
        }
      }
      else if (targetId != -1)
      {
        short[] from = null;
        if (waypoints.size() > 0) {
          from = (short[])waypoints.lastElement();
        } else {
          from = new short[] { (short)owner.x, (short)owner.y };
        }
        Stage targetActor;
        if ((targetActor = ActorRegistry.findActor(targetId)) != null)
        {
          // the target moved out of range: plan a new path towards it
          if (ByteReader.distance(from[0], from[1], targetActor.x, targetActor.y) > arriveRange)
          {
            startPath(owner.x, owner.y, targetActor.x, targetActor.y, arriveRange, moveSpeed, 
              targetId, doneParams, forced);
            return;
          }
        }
        // A forced path whose target has vanished is reset, while a target still within range
        // leaves the state as it is and the owner keeps waiting.
        if (targetActor == null) {
          reset();
        }
      }
      else
      {
        reset();
      }
    }
  }
  
  /**
   * Returns false, changing nothing, when the owner has aliases or no path map exists. Otherwise
   * it resets first, so an earlier path is dropped even when the new search fails.
   */
  public final boolean startPath(int fromX, int fromY, int toX, int toY, int arriveRange, int moveSpeed, int targetId, int[] doneParams, boolean forced)
  {
    if (owner.aliases.size() > 0) {
      return false;
    }
    if (Colors.pathMap == null) {
      return false;
    }
    reset();
    
    // Pixels become cells by dividing by the half-tile size: with a halfTileWidth of 16, fromX 40
    // gives column 2.
    int startCol = fromX / Colors.pathMap.grid.halfTileWidth;
    int startRow = fromY / Colors.pathMap.grid.halfTileHeight;
    int endCol = toX / Colors.pathMap.grid.halfTileWidth;
    int endRow = toY / Colors.pathMap.grid.halfTileHeight;
    short[][] path = null;
    // The flag passed to findPath is 2, or 4 for a modal owner.
    int pathFlags = 2;
    if (owner.isModal()) {
      pathFlags = 4;
    }
    if (owner.canPath) {
      path = Colors.pathMap.findPath(startCol, startRow, endCol, endRow, (byte)pathFlags);
    } else {
      // An owner that cannot path gets an empty but non-null path, so it walks straight from the
      // start to the end point.
      path = new short[0][];
    }
    if (forced)
    {
      // forced marks the path active even if findPath returns null, although startPath then still
      // returns false.
      pathActive = true;
      this.forced = true;
    }
    if (path != null)
    {
      pathActive = true;
      this.arriveRange = arriveRange;
      this.moveSpeed = moveSpeed;
      this.targetId = targetId;
      lastWaypoint = null;
      this.doneParams = doneParams;

      // waypoints are the centres of the inner path cells between start and end
      waypoints.addElement(new short[] { (short)fromX, (short)fromY });
      // The first and last cells are replaced by the exact start and end points. With half tiles
      // of 16 by 8, cell (3, 1) gives the waypoint (56, 12).
      for (int i = 1; i < path.length - 1; i++) {
        waypoints.addElement(new short[] { (short)(path[i][0] * 
          Colors.pathMap.grid.halfTileWidth + 
          Colors.pathMap.grid.halfTileWidth / 2), 
          (short)(path[i][1] * Colors.pathMap.grid.halfTileHeight + 
          Colors.pathMap.grid.halfTileHeight / 2) });
      }
      waypoints.addElement(new short[] { (short)toX, (short)toY });
      return true;
    }
    return false;
  }
  
  /**
   * Clears every path setting and stops the tween, passing it the negation of owner.dirty. The
   * speed returns to the owner's own.
   */
  public final void reset()
  {
    pathActive = false;
    forced = false;
    arriveRange = 0;
    targetId = -1;
    // The move speed falls back to the owner's own speed.
    moveSpeed = owner.speed;
    waypoints.removeAllElements();
    lastWaypoint = null;
    doneParams = null;
    owner.tween.finishMove(!owner.dirty);
    owner.locked = false;
  }
  
  /**
   * Clears the owner's move queue and movement state, not this object's waypoints.
   */
  public final void clearPath()
  {
    owner.moveQueue.removeAllElements();
    owner.lastTarget = null;
    owner.moving = false;
    
    owner.queueSpeed = owner.speed;
  }
  
  public Widget owner;
  /**
   * True while a path or a forced follow is in progress; cleared by reset.
   */
  public boolean pathActive;
  private boolean forced;
  /**
   * Distance at which the owner counts as arrived; 0 means exact waypoints only.
   */
  public int arriveRange;
  private int moveSpeed;
  private int targetId;
  private Vector waypoints;
  private short[] lastWaypoint;
  public int[] doneParams;
}
