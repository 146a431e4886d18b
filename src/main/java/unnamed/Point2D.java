package unnamed;

public final class Point2D {

    public int x, y;
    public int[][] grid;

    // The track argument is not used
    public Point2D(PathTrack track) {
    }
}
