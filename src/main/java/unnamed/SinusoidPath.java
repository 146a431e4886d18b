package unnamed;

/**
 * Moves step hundredths of a pixel per point along a heading while swinging sideways by up to
 * amplitude hundredths in a sine wave that repeats every period points.
 */
public final class SinusoidPath implements Solver {
    private int step;
    private int amplitude;
    private int period;
    private int angle;
    private int jitter;

    public final void setParam(int key, int value) {
        switch (key) {
            case 0:
                step = value;
                break;
            case 1:
                amplitude = value;
                break;
            case 2:
                period = value;
                break;
            case 3:
                // Stored in whole degrees, with integer division truncating: 9000 becomes 90 and
                // 4550 becomes 45. Jitter at case 4 is reduced the same way.
                angle = value / 100;
                break;
            case 4:
                jitter = value / 100;
                break;
        }
    }

    public final int[][] computeMatrix(int x, int y, int count, SeedRandom random) {
        int heading = angle;
        if (jitter > 0) {
            // Offsets the heading by nextBounded(jitter * 2) - jitter; for example, jitter 10
            // draws from nextBounded(20) and then subtracts 10.
            heading += random.nextBounded(jitter << 1) - jitter;
        }
        long cos = ByteReader.cosine(heading % 360);
        long sin = ByteReader.sine(heading % 360);
        int[][] points = new int[count][2];
        for (int k = 0; k < count; ++k) {
            long along = (long) step * k;
            // The wave advances 360 / period degrees per point, so period 8 moves 45 degrees per
            // point. A period of 0 or less keeps the path straight.
            long side = period > 0 ? (long) amplitude * ByteReader.sine(k * 360 / period) / 10000 : 0;
            // forward is (cos, -sin) on screen, sideways is (sin, cos)
            points[k][0] = x + (int) ((along * cos + side * sin) / 1000000);
            points[k][1] = y + (int) ((side * cos - along * sin) / 1000000);
        }
        return points;
    }
}
