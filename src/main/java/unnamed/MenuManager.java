/*
 * Moves an actor in a straight line from its current position to a target at a set speed.
 * computeStep turns the from and target points into a distance, a heading and an arrival deadline
 * in clock units. startMove takes its target from a packed int, from plain coordinates, or, for
 * delayed moves, from a point extrapolated along an angle, which can split the trip into two legs.
 * finishMove runs when a leg ends and either starts the stored second leg or clears moving. The
 * from, target, speed and next-leg fields carry this state between the calls.
 */
package unnamed;

/**
 * Moves an actor toward a target. Direction values are fixed-point, with 10000 meaning 1.
 */
public final class MenuManager {

    public Widget actor;
    public int fromX;
    public int fromY;
    public int targetX;
    public int targetY;
    public int startTime;
    public int deadline;
    public int speed;
    public int distance;

    private boolean hasNextLeg = false;
    private int nextX;
    private int nextY;
    private int nextSpeed;
    private boolean pending = false;

    public boolean moving;

    /**
     * Immediate move with no angle, no delay and packed target -1, so startMove goes to plain
     * coordinates.
     */
    public final void moveTo(int x, int y, int speed) {
      startMove(x, y, false, 0, 0, speed, false, -1);
    }

    public final void startMove(int x, int y, boolean delayed, int angle, int startTime, int speed, boolean wrap, int packedTarget) {
      // No move starts while the actor is dirty.
      if (this.actor.dirty) return;

      // The lead path needs a delayed move, no packed target (negative) and a positive
      // GameConfig.leadDistance. A packedTarget of 0 skips it and uses x and y.
      if (delayed && packedTarget < 0 && GameConfig.leadDistance > 0) {
        int elapsed = Clock.now() - startTime;
        int startX = x;
        int startY = y;

        int leadDistance = GameConfig.leadDistance;
        // Extrapolates the start point by elapsed*speed/1000 along the angle, with sine for x and
        // cosine for y. Example: elapsed 500 and speed 200 give dist 100, and a sine of 10000
        // moves x by +100.
        if (elapsed > 0) {
          int dist = elapsed * speed / 1000;
          long angleSin = ByteReader.sine(angle);
          startX += (int)(dist * angleSin / 10000L);
          long angleCos = ByteReader.cosine(angle);
          startY += (int)(dist * angleCos / 10000L);
        }

        int directDist = ByteReader.distance(this.actor.x, this.actor.y, startX, startY);
        // The actor already sits on the extrapolated point, so a single leg runs to a point
        // leadDistance further along the angle.
        if (directDist == 0) {
          this.fromX = this.actor.x;
          this.fromY = this.actor.y;
          this.targetX = startX + (int)((long)leadDistance * ByteReader.sine(angle) / 10000L);
          this.targetY = startY + (int)((long)leadDistance * ByteReader.cosine(angle) / 10000L);
          this.speed = speed;
          hasNextLeg = false;
        } else {
          // Catch-up leg: time to cover the gap at the faster of the old and new speeds, then
          // where the target will be by then. Example: gap 300, old speed 100, new 200 give
          // moveTime 1500 and moveDistance 300.
          int maxSpeed = Math.max(this.speed, speed);
          int moveTime = directDist * 1000 / maxSpeed;
          int moveDistance = speed * moveTime / 1000;
          int moveToX = startX + (int)((long)moveDistance * ByteReader.sine(angle) / 10000L);
          int moveToY = startY + (int)((long)moveDistance * ByteReader.cosine(angle) / 10000L);

          directDist = ByteReader.distance(this.actor.x, this.actor.y, moveToX, moveToY);
          // Rescales speed so that the actor reaches the intercept point in exactly moveTime.
          int newSpeed = directDist * 1000 / moveTime;

          this.fromX = this.actor.x;
          this.fromY = this.actor.y;
          this.targetX = moveToX;
          this.targetY = moveToY;
          this.speed = newSpeed;

          // Second leg, offset by the lead distance, is stored here and started by finishMove.
          this.nextX = startX + (int)((long)leadDistance * ByteReader.sine(angle) / 10000L);
          this.nextY = startY + (int)((long)leadDistance * ByteReader.cosine(angle) / 10000L);
          this.nextSpeed = speed;
          hasNextLeg = true;
        }
      } else {
        this.fromX = this.actor.x;
        this.fromY = this.actor.y;
        // A positive packedTarget holds x in its high 16 bits and y in its low 16 bits, each
        // 0..65535. Example: 0x00640032 gives x 100 and y 50.
        if (packedTarget > 0) {
          this.targetX = (packedTarget >> 16) & 0xFFFF;
          this.targetY = packedTarget & 0xFFFF;
        } else {
          this.targetX = x;
          this.targetY = y;
        }

        this.speed = speed;
        hasNextLeg = false;
      }

      // moving is set before computeStep, and the heading it returns becomes the actor's new
      // state.
      this.moving = true;
      int newState = computeStep();
      this.actor.changeState(newState, true, false);
    }

    /**
     * Returns the heading even for a zero distance. In that case startTime and deadline keep the
     * previous move's values.
     */
    private int computeStep() {
      this.distance = ByteReader.distance(this.fromX, this.fromY, this.targetX, this.targetY);
      int heading = ByteReader.heading(this.fromX, this.fromY, this.targetX, this.targetY, this.actor.fourWay);
      if (this.distance > 0) {
        this.startTime = Clock.now();
        this.deadline = this.startTime;
        if (this.speed == 0) {
          this.deadline = Integer.MAX_VALUE;
        } else {
          // (distance*1000+speed)/speed equals floor(distance*1000/speed)+1. Example: distance 50
          // at speed 100 gives 501. A speed of 0 sets the deadline to Integer.MAX_VALUE, so the
          // leg never ends on time.
          this.deadline = this.startTime + (this.distance * 1000 + this.speed) / this.speed;
        }
      }

      return heading;
    }

    /**
     * Starts the stored second leg if there is one and keeps moving; otherwise stops, notifying
     * the actor only if notify is set.
     */
    public final void finishMove(boolean notify) {
      if (this.hasNextLeg) {
        // The second leg starts from where the actor actually is, not from the first leg's target.
        this.fromX = this.actor.x;
        this.fromY = this.actor.y;
        this.targetX = this.nextX;
        this.targetY = this.nextY;
        this.speed = this.nextSpeed;
        this.hasNextLeg = false;
        this.moving = true;
        int heading = computeStep();

        // Refreshes actor.state from getStatus before it is replaced with the new heading.
        this.actor.state = this.actor.getStatus();
        this.actor.changeState(heading, true, false);
      } else {
        this.moving = false;
        if (notify && this.actor != null) {
          this.actor.changeState(this.actor.getStatus(), false, false);
        }
      }
    }
}
