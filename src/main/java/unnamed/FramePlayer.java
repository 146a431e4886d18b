/*
 * Plays back a precomputed list of Point2D particles, each with a start frame and a per-frame
 * position array. tick advances frameTime and moves particles whose start has been reached into
 * activeParticles. It drops particles that have run past their last position and handles the end
 * of the track according to triggerMode. draw renders only the active particles through
 * renderer.sprite, so tick must run before each draw. playDelayed rewinds playback and sets the
 * trigger state that tick later reads.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class FramePlayer extends Drawable {

    private Vector particles;
    private Vector activeParticles = null;
    private int startFrame;
    private int stopFrame;
    private int nextParticle;
    /**
     * Frame just past the last position of the longest-running particle, for example 8 for a
     * particle starting at 3 with 5 positions.
     */
    private int totalLength;

    public int instanceId = 0;
    public PathTrack renderer = null;

    private static int scale = 1;

    public FramePlayer(PathTrack track,
                       Vector v, int start, int stop) {

        super("ppePlayer");
        renderer = track;
        particles = v;
        frameTime = -1;
        startFrame = start;
        // Starting one frame early makes the first tick land exactly on startFrame. With -1 the
        // base frameTime of -1 makes the first tick show frame 0.
        if (startFrame != -1) {
            frameTime = startFrame - 1;
        }
        stopFrame = stop;
        nextParticle = 0;
        activeParticles = new Vector();

        for (int i = 0; i < particles.size(); i++) {
            Point2D p = (Point2D) particles.elementAt(i);
            if (p.start + p.positions.length > totalLength) {
                totalLength = p.start + p.positions.length;
            }
        }
    }

    public final void tick() {

        frameTime++;

        int endFrame = totalLength;

        // Going forward, the delayed trigger fires exactly when delay frames remain, for example
        // at frame 15 with totalLength 20 and delay 5. In reverse it fires on every frame within
        // that window. On a tick where it fires, the end-of-track handling below is skipped.
        if (delay > 0 && (reverse == false) && (endFrame - frameTime == delay)) {
            fireTrigger(triggerId, listener, userData);
        } else if (delay > 0 && (reverse == true) && ((endFrame - frameTime) <= delay)) {
            fireTrigger(triggerId, listener, userData);
        } else {
            if (frameTime >= endFrame) {
                // mode 0 loops back to the start, modes 1 and 2 hold the last frame
                switch (triggerMode) {
                    case 0: {
                        frameTime = 0;
                        nextParticle = 0;
                        activeParticles.removeAllElements();
                    }
                    break;
                    case 1:
                    case 2: {
                        // Stepping back one frame means the next tick reaches endFrame again, so
                        // playback stays on the final frame.
                        frameTime--;
                    }
                    break;
                }
                // finished lets the end trigger fire only once per play, until playDelayed clears
                // it.
                if ((triggerId > 0) && (finished == false)) {
                    finished = true;
                    fireTrigger(triggerId, listener, userData);
                } else {
                    finished = true;
                }
            }
        }

        Point2D p = null;
        // Activation stops at the first particle that starts later, so it relies on particles
        // being ordered by start.
        while (nextParticle < particles.size() && (p = (Point2D) particles.elementAt(nextParticle)).start <= frameTime) {
            activeParticles.addElement(p);
            nextParticle++;
        }

        for (int i = 0; i < activeParticles.size(); i++) {
            int frameNum = frameTime - ((Point2D) activeParticles.elementAt(i)).start;
            if (frameNum >= ((Point2D) activeParticles.elementAt(i)).positions.length) {
                // Stepping i back keeps the loop on the element that shifted into slot i after the
                // removal.
                activeParticles.removeElementAt(i);
                i--;
            }
        }

        if (stopFrame != -1) {
            // Drops all live particles and marks the rest as consumed, so isStopped becomes
            // true.
            if (frameTime >= stopFrame) {
                activeParticles.removeAllElements();
                nextParticle = particles.size();
            }
        }
    }

    /**
     * True once every particle has been activated and none remain live.
     */
    public final boolean isStopped() {
        if ((nextParticle >= particles.size()) && (activeParticles.size() == 0)) {
            return true;
        }
        return false;
    }

    public final void playDelayed(int track,
                                  int trigType,
                                  int trigID, TriggerListener root, Object data,
                                  int delay) {
        // State is reset only when the track changes or a trigger id of zero or more is given. The
        // track wraps around: a negative value becomes the last index, and one past the end
        // becomes 0.
        if ((track != frameIndex) || (trigID >= 0)) {
            if (track < 0) {
                track = particles.size() - 1;
            } else if (track >= particles.size()) {
                track = 0;
            }
            frameIndex = track;
            // Rewinds so the next tick shows frame 0, regardless of startFrame.
            frameTime = -1;
            nextParticle = 0;
            activeParticles.removeAllElements();
        }
        finished = false;
        this.delay = delay;
        triggerMode = trigType;
        triggerId = trigID;
        listener = root;
        userData = data;
    }

    /**
     * Offsets each active particle's current position by the pivot. Without a sprite on renderer,
     * nothing is drawn.
     */
    public final void draw(Graphics g, int pivotX, int pivotY) {
        int len = activeParticles.size();
        Point2D ep = null;
        for (int j = 0; j < len; j++) {
            ep = (Point2D) activeParticles.elementAt(j);
            // Stays within positions only after tick has removed expired particles.
            int pos = (frameTime - ep.start);
            int curX = ep.positions[pos][0] * scale + pivotX;
            int curY = ep.positions[pos][1] * scale + pivotY;
            if (renderer.sprite != null) {
                // Cycles the sprite animation by particle age, for example age 7 with a measure of
                // 3 shows part 1.
                int frameNum =
                        pos % renderer.sprite.measure(ep.frame);
                renderer.sprite.drawPart(g, ep.frame, frameNum,
                        curX, curY);
            }
        }
    }
}
