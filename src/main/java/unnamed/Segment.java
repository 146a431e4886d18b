/*
 * Turns the owning track's bursts into Point2D particles. Each Step produces a number of copies,
 * and each copy produces a jittered count of particles. Each particle gets a jittered position and
 * lifetime, and its path comes from the Step's solver. One SeedRandom feeds every random draw in a
 * call. The result is sorted by start frame, which is the order FramePlayer expects when
 * activating particles.
 */
package unnamed;

public final class Segment {

    final PathTrack owner;
    public int startFrame;
    public int stopFrame;
    public java.util.Vector bursts;

    public Segment(PathTrack track) {
        owner = track;
        startFrame = -1;
        stopFrame = -1;
        bursts = new java.util.Vector();
    }

    public final java.util.Vector generateParticles(boolean[] canPlayFrame) {

        java.util.Vector particles = new java.util.Vector();
        SeedRandom rnd = new SeedRandom();

        for (int i = 0; i < bursts.size(); i++) {

            Step emitData = (Step) bursts.elementAt(i);

            // The first burst marked false stops processing of it and every later burst. A
            // non-null array must cover all bursts.
            if (canPlayFrame != null && (canPlayFrame[i] == false)) {
                break;
            }

            for (int j = 0; j < emitData.copies; j++) {

                int numOfParticles = emitData.particles;

                if (emitData.particleJitter > 0) {
                    numOfParticles += (rnd.nextBounded(emitData.particleJitter * 2) - emitData.particleJitter);
                }

                for (int k = 0; k < numOfParticles; k++) {

                    Point2D p = new Point2D(owner);


                    // Each copy starts stride frames after the previous one, for example starts of
                    // 2, 6 and 10 for firstStart 2 and stride 4.
                    p.start = emitData.firstStart + j * emitData.stride;

                    p.frame = emitData.frame;


                    int basePosX = emitData.baseX;
                    int basePosY = emitData.baseY;
                    int life = emitData.life;

                    if (emitData.jitterX > 0) {
                        basePosX += rnd.nextBounded(emitData.jitterX * 2) - emitData.jitterX;
                    }
                    if (emitData.jitterY > 0) {
                        basePosY += rnd.nextBounded(emitData.jitterY * 2) - emitData.jitterY;
                    }
                    if (emitData.lifeJitter > 0) {
                        life += rnd.nextBounded(emitData.lifeJitter * 2) - emitData.lifeJitter;
                    }
                    // The lifetime becomes the number of positions, so the particle stays live for
                    // that many frames.
                    p.positions = emitData.path.computeMatrix(basePosX,
                            basePosY, life, rnd);
                    particles.addElement(p);
                }
            }
        }

        // sort particles by start frame
        int numOfParticles = particles.size();
        // Exchange sort: after pass i, slot i holds the smallest remaining start.
        for (int i = 0; i < numOfParticles - 1; i++) {
            for (int j = i + 1; j < numOfParticles; j++) {
                Point2D p1 = (Point2D) particles.elementAt(i);
                Point2D p2 = (Point2D) particles.elementAt(j);
                if (p1.start > p2.start) {
                    particles.setElementAt(p1, j);
                    particles.setElementAt(p2, i);
                }
            }
        }
        return particles;
    }
}
