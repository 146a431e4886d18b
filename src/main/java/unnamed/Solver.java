package unnamed;

/**
 * Receives a size and produces an int matrix from three ints and a seeded random source.
 */
public interface Solver {
    int[][] computeMatrix(int i, int i2, int i3, SeedRandom seedRandom);

    void setSize(int i, int i2);
}
