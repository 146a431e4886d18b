/*
 * Generates a line of points from a start position along a randomized angle. The step distance
 * also gets a random variation and grows by a fixed amount after each point. Parameters are set by
 * index through setParam.
 */
package unnamed;

public final class LinePath implements Solver {

    private int baseDistance;
    private int distanceJitter;
    private int distanceStep;
    private int baseAngle;
    private int angleJitter;

    public final void setParam(int param, int val) {
        switch (param) {
            case 0:
                baseDistance = val;
                break;
            case 1:
                distanceJitter = val;
                break;
            case 2:
                distanceStep = val;
                break;
            case 3:
                // Angles are given in hundredths, so 4500 becomes 45. Any fraction is truncated.
                baseAngle = val / 100;
                break;
            case 4:
                angleJitter = val / 100;
                break;
        }
    }

    public final int[][] computeMatrix(int posX, int posY, int count, SeedRandom rnd) {
        int distance = baseDistance;
        // Jitter applies only when a positive base distance is set. It scales a random value that
        // is centred by subtracting 50.
        if (distance > 0) {
            distance += (rnd.nextBounded(100) - 50) * (distanceJitter) / 100;
        }


        int angle = baseAngle;
        if (angleJitter > 0) {
            angle += rnd.nextBounded(angleJitter * 2) - angleJitter;
        }
        angle = angle % 360;

        // positions are kept in hundredths to accumulate sub-pixel steps
        int points[][] = new int[count][2];
        // Working in hundredths lets fractional steps add up across points instead of being lost
        // to integer division.
        int x = posX * 100;
        int y = posY * 100;
        for (int i = 0; i < count; i++) {
            points[i][0] = x / 100;
            points[i][1] = y / 100;
            x += distance * ByteReader.cosine(angle) / 10000;
            // Subtracting makes positive sine values move the point up the screen.
            y -= distance * ByteReader.sine(angle) / 10000;
            distance += distanceStep;
        }
        return points;
    }
}
