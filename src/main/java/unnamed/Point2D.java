package unnamed;

public final class Point2D {

    /**
     * Nothing is set here, so positions starts null and the ints zero.
     */
    public int start, frame;
    public int[][] positions;

    // The track argument is not used
    public Point2D(PathTrack track) {
    }
}
