/*
 * Holds fixed direction and offset tables, read as parallel x/y arrays or as flat x, y pairs, plus
 * a point-in-polygon test.
 */
package unnamed;

public final class Geometry {

    public static final int[] dirX = { 0, -1, -1, 0, 1, 0, 0, 1 };
    public static final int[] dirY = { 0, 1, 1, 0, -1, 0, 0, -1 };

    public static final int[] diagX = { 1, -1, -1, -1, 1, 1, -1, 1 };
    public static final int[] diagY = { -1, -1, -1, 1, 1, -1, 1, 1 };

    /**
     * Flat x, y pairs, all multiples of 30; pair k sits at indices 2k and 2k+1, so pair 4 is (30,
     * 30).
     */
    public static final int gridOffsets[] = {
        0, 0,
        30, 0,
        60, 0,
        0, 30,
        30, 30,
        60, 30,
        0, 60,
        30, 60,
        60, 60,
        90, 0,
        90, 30,
        90, 60,
        0, 90,
        30, 90,
        60, 90,
        90, 90,
        120, 0,
        120, 30,
        120, 60,
        120, 90,
        0, 120,
        30, 120,
        60, 120,
        90, 120,
        120, 120
    };


    public static final int neighborOffsets[] = {
        0, 1,
        0, -1,
        1, 0,
        -1, 0,
        -1, 0,
        1, 0,
        0, -1,
        0, 1
    };

    /** Whether x, y lies in the polygon of corners x0, y0, x1, y1, ... (even-odd rule). */
    public static boolean contains(int x, int y, int[] shape) {
        boolean inside = false;
        // j trails i by one corner and starts at the last one, so the closing edge back to the
        // first corner is tested too; an empty array runs no pass and yields false.
        for (int i = 0, j = shape.length - 2; i < shape.length; j = i, i += 2) {
            // The division runs only when the edge's ends lie on opposite sides of y, so its
            // divisor is never zero; the long cast keeps the product from overflowing int.
            if ((shape[i + 1] > y) != (shape[j + 1] > y)
                    && x < shape[i] + (long) (shape[j] - shape[i]) * (y - shape[i + 1]) / (shape[j + 1] - shape[i + 1])) {
                inside = !inside;
            }
        }
        return inside;
    }
}
