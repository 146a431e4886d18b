package unnamed;

/**
 * Keeps every point at the start position; it takes no parameters.
 */
public final class StayPath implements Solver {

    public final void setParam(int key, int value) {
    }

    /**
     * Every row is a separate array, and a count of 0 gives an empty matrix.
     */
    public final int[][] computeMatrix(int x, int y, int count, SeedRandom random) {
        int[][] points = new int[count][2];
        for (int k = 0; k < count; ++k) {
            points[k][0] = x;
            points[k][1] = y;
        }
        return points;
    }
}
