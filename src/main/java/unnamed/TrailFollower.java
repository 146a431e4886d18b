/*
 * An Npc that moves from a start point toward a target Npc, drags a four-part sprite chain behind
 * it, and unregisters itself on arrival. The target stays disabled while it runs; within 5 units
 * it sends eventId with eventArgs to the target if eventId is not 0, then re-enables the target.
 * tick moves a share of the remaining distance and places the trailing segments against the last
 * move; draw paints the parts from tail to head.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TrailFollower extends Npc
{
    private boolean offsetMode;
    private int stepLength;
    private Sprite sprite;
    private int eventId;
    private int[] eventArgs;
    private Npc target;
    private int baseFrame;
    private int frame;
    /**
     * Four x,y pairs: the head at 0 and 1, then three trailing segments.
     */
    private int[] segmentPos = new int[8];
    private int[] segmentLength = new int[3];
    private int totalLength = 0;

    public TrailFollower(Npc npc, int x, int y, boolean offsetMode, int stepLength, Sprite sprite, int eventId, int[] eventArgs, int baseFrame)
    {
        super(110, 0);
        target = npc;
        target.disabled = true;
        this.x = x;
        this.y = y;
        this.offsetMode = offsetMode;
        this.stepLength = stepLength;
        this.sprite = sprite;
        this.eventId = eventId;
        this.eventArgs = eventArgs;
        this.baseFrame = baseFrame;
        // segmentLength holds running sums of a third of computeBox element 2 for each adjacent
        // pair of parts. If each part's element 2 is 30, the entries are 20, 40 and 60, and
        // totalLength ends at 60.
        for (int i = 1; i < segmentLength.length + 1; i++)
        {
            totalLength += sprite.computeBox(i - 1)[2] / 3 + sprite.computeBox(i)[2] / 3;
            segmentLength[i - 1] += totalLength;
        }
        for (int i = 0; i < segmentPos.length; i += 2)
        {
            segmentPos[i] = x;
            segmentPos[i + 1] = y;
        }
        targetable = false;
        animating = true;
    }

    public final void tick()
    {
        int targetX = target.x;
        int targetY = target.y;
        if (offsetMode)
        {
            // offsetMode aims 20 units right of and below the target's position.
            targetX += 20;
            targetY += 20;
        }
        int dist = ByteReader.distance(x, y, targetX, targetY);
        if (dist < 5)
        {
            if (eventId != 0)
            {
                target.sendCommand(eventId, eventArgs);
            }
            target.disabled = false;
            ActorRegistry.removeActor(this);
            return;
        }
        // When dist is below stepLength, steps becomes 1, so the follower jumps straight to the
        // target.
        if (dist < stepLength)
        {
            dist = stepLength;
        }
        // Steps never outnumber the longer axis's difference, so dx or dy moves at least one unit.
        int steps = Math.min(dist / stepLength, Math.max(Math.abs(targetX - x), Math.abs(targetY - y)));
        // Integer division: dist 50, stepLength 10, dx 40 and dy 30 give steps min(5, 40) = 5, so
        // the follower moves by 8 and 6.
        int dx = (targetX - x) / steps;
        int dy = (targetY - y) / steps;
        x += dx;
        y += dy;
        // moved is not zero, since dx or dy is not.
        int moved = ByteReader.distance(x, y, segmentPos[0], segmentPos[1]);
        segmentPos[0] = x;
        segmentPos[1] = y;
        for (int seg = 2; seg < segmentPos.length; seg += 2)
        {
            // Each segment sits segmentLength units behind the head against this tick's move,
            // scaled by moved. With the lengths above, a move of 10 to the right puts the first
            // segment 20 units left of the head.
            segmentPos[seg] = x - segmentLength[(seg - 2) / 2] * dx / moved;
            segmentPos[seg + 1] = y - segmentLength[(seg - 2) / 2] * dy / moved;
        }
        frame++;
        // frame cycles from 0 to partLength[baseFrame] - 1 and is shared by all four parts.
        if (frame >= sprite.partLength[baseFrame])
        {
            frame = 0;
        }
    }

    public final int[] getAbsoluteBounds(int[] bounds)
    {
        // A square of side totalLength + 10, anchored at the head's position.
        bounds[0] = x;
        bounds[1] = y;
        bounds[2] = totalLength + 10;
        bounds[3] = totalLength + 10;
        return bounds;
    }

    public final void draw(Graphics g, int x, int y)
    {
        for (int i = 3; i >= 0; i--)
        {
            // Here x and y are the draw parameters, which shadow the fields; parts baseFrame to
            // baseFrame + 3 are drawn at their segment positions less that offset.
            sprite.drawPart(g, baseFrame + i, frame, segmentPos[i << 1] - x, segmentPos[(i << 1) + 1] - y);
        }
    }
}
