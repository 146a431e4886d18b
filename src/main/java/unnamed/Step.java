package unnamed;

/**
 * One burst of a particle segment: copies groups of particles, started stride frames apart from
 * firstStart, each particle placed around baseX/baseY and living for life frames along path.
 */
public final class Step {
    public int baseX, baseY, jitterX, jitterY;
    public int particles, particleJitter, life, lifeJitter;
    /**
     * The constructor sets nothing, so every field starts at 0 and path starts as null.
     */
    public int copies, stride, firstStart, frame;
    public Solver path;

    // The track argument is not used
    public Step(PathTrack track) {
    }
}
