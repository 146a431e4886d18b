/*
 * Computes a list of screen positions for a particle that starts at a given point and moves under
 * tunable horizontal and vertical motion. Callers first set the seven motion values through
 * setParam, then call computeMatrix, which reads them and returns one point per step. Horizontal
 * speed is slowed by drag each step until it passes maxSpeed in the opposite direction. From then
 * on it is scaled by the distance from the start column. Vertical speed only accumulates accelY.
 */
package unnamed;

public final class FirePath implements Solver {
    private int speedX;
    private int jitterX;
    private int drag;
    private int maxSpeed;
    private int speedY;
    private int accelY;
    private int jitterY;

    /**
     * Indices 0 to 6 each set one field; any other index is ignored. Index 2 sets maxSpeed and
     * index 3 sets drag, which is not the order the fields are declared in.
     */
    public final void setParam(int index, int value) {
        switch (index) {
            case 0:
                speedX = value;
                return;
            case 1:
                jitterX = value;
                return;
            case 2:
                maxSpeed = value;
                return;
            case 3:
                drag = value;
                return;
            case 4:
                speedY = value;
                return;
            case 5:
                accelY = value;
                return;
            case 6:
                jitterY = value;
                return;
        }
    }

    /**
     * Returns count rows of {x, y} pixel coordinates, with row k holding the position before step
     * k moves it, so row 0 is always (x, y); rnd is only consulted when a jitter value is
     * positive.
     */
    public final int[][] computeMatrix(int x, int y, int count, SeedRandom rnd) {
        int vx = speedX;

        // Spreads the start speed around speedX by the random offset minus jitterX; a jitterX of 0
        // or less leaves it unchanged.
        if (jitterX > 0)
            vx += rnd.nextBounded(jitterX << 1) - jitterX;

        int vxCur = vx;
        int vy = speedY;

        if (jitterY > 0)
            vy += rnd.nextBounded(jitterY << 1) - jitterY;

        // positions are tracked in hundredths of a pixel
        int offY = 0;
        // Positions are stored in hundredths of a pixel, so speeds are also in hundredths per
        // step, and the division back to pixels truncates toward zero.
        int posX100 = x * 100;
        int posY100 = y * 100;
        boolean bounced = false;
        int ratio = 0;
        int[][] result = new int[count][2];

        for (int k = 0; k < count; k++) {
            result[k][0] = posX100 / 100;
            result[k][1] = (posY100 - offY) / 100;
            posX100 += vxCur;
            // offY is subtracted from the y position, so a positive vy moves the point toward
            // smaller y.
            offY += vy;

            if (vx > 0) {
                // Example with x=10, speedX=300, drag=100 and maxSpeed=150: the point advances to
                // 13, 15 and 16 and then drifts back. When vxCur reaches -200 at 1300 hundredths,
                // ratio becomes -200/300, which integer division makes 0, so the point stops
                // there.
                if (vxCur < -maxSpeed && !bounced) {
                    bounced = true;
                    if (posX100 - x * 100 == 0) {
                        ratio = vxCur;
                    }
                    else {
                        ratio = vxCur / (posX100 - x * 100);
                    }
                }
                if (bounced) {
                    vxCur = ratio * (posX100 - x * 100);
                }
                else {
                    vxCur -= drag;
                }
                // The point is never allowed to cross back past its start column; reaching it
                // zeroes the horizontal speed.
                if (posX100 < x * 100) {
                    posX100 = x * 100;
                    vxCur = 0;
                }
            }
            else if (vx < 0) {
                if (vxCur > maxSpeed && !bounced) {
                    bounced = true;
                    if (posX100 - x * 100 == 0) {
                        ratio = vxCur;
                    }
                    else {
                        ratio = vxCur / (x * 100 - posX100);
                    }
                }
                if (bounced) {
                    vxCur = ratio * (x * 100 - posX100);
                }
                else {
                    vxCur += drag;
                }
                if (posX100 > x * 100) {
                    posX100 = x * 100;
                    vxCur = 0;
                }
            }
            vy += accelY;
        }
        return result;
    }
}
