package unnamed;

/**
 * Receives numbered parameters and produces a matrix of count {x, y} points from a start position
 * and a seeded random source.
 */
public interface Solver {
    /**
     * Each row of the result is one point, {x, y}.
     */
    int[][] computeMatrix(int x, int y, int count, SeedRandom random);

    /**
     * The implementations shown ignore keys they do not know.
     */
    void setParam(int index, int value);
}
