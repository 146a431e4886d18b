package unnamed;

/**
 * A helix that turns the other way: HelixPath run with its heading mirrored, its points then
 * mirrored back across the start x.
 */
public final class Helix2Path implements Solver {
    private HelixPath helix = new HelixPath();

    public final void setParam(int key, int value) {
        // key 3 is the heading in hundredths of a degree
        helix.setParam(key, key == 3 ? 18000 - value : value);
    }

    public final int[][] computeMatrix(int x, int y, int count, SeedRandom random) {
        int[][] points = helix.computeMatrix(x, y, count, random);
        for (int k = 0; k < count; ++k) {
            // Reflects x across the start. For example, start 50 and point 58 give 42. y values
            // stay as HelixPath made them.
            points[k][0] = 2 * x - points[k][0];
        }
        return points;
    }
}
