/*
 * Generates count points of a ballistic-style path starting from (x, y). The start speed and
 * heading are randomised once. Each step then moves by the current velocity, rescales the velocity
 * to its length plus accel, and adds drift to the vertical component. Positions are kept in
 * hundredths of a pixel, and each stored point is offset by 1.
 */
package unnamed;

public final class ParabolaPath implements Solver
{
    private int speed;
    private int speedJitter;
    private int accel;
    private int drift;
    private int angle;
    private int angleJitter;


    public final void setParam(int key, int value)
    {
        switch (key)
        {
            case 0:
                this.speed = value;
                break;

            case 1:
                this.speedJitter = value;
                break;

            case 2:
                this.accel = value;
                break;

            case 3:
                this.drift = value;
                break;

            case 4:
                this.angle = value / 100;
                break;

            case 5:
                this.angleJitter = value / 100;
                break;

            default:
        }
    }

    public final int[][] computeMatrix(int x, int y, int count, SeedRandom random)
    {
        // Randomised start speed, scaled by the speed-variance percentage.
        int startSpeed;

        if ((startSpeed = this.speed) > 0)
        {
            // Shifts the speed by (r - 50) percent of speedJitter. If nextBounded returns 80 with
            // speed 500 and speedJitter 20, the start speed is 500 + 30 * 20 / 100 = 506.
            startSpeed += (random.nextBounded(100) - 50) * this.speedJitter / 100;
        }

        // Base heading, optionally jittered by +/- angleJitter degrees.
        int heading = this.angle;

        if (this.angleJitter > 0)
        {
            heading += random.nextBounded(this.angleJitter << 1) - this.angleJitter;
        }

        int direction = heading % 360;
        int velocityX = startSpeed * ByteReader.cosine(direction) / 10000;
        // Y is negated so that a positive sine moves the point up the screen.
        int velocityY = -startSpeed * ByteReader.sine(direction) / 10000;
        int[][] points = new int[count][2];
        x *= 100;
        y *= 100;

        for (int k = 0; k < count; ++k)
        {
            points[k][0] = x / 100 + 1;
            points[k][1] = y / 100 + 1;
            x += velocityX;
            y += velocityY;
            int magnitude;
            int newSpeed;

            // Current speed, adjusted by acceleration.
            if ((newSpeed = (magnitude = (int)ByteReader.sqrt((long)velocityX * (long)velocityX + (long)velocityY * (long)velocityY)) + this.accel) < 0)
            {
                newSpeed = 0;
            }

            // A zero-length velocity has no direction to keep, so it stays zero and afterwards
            // only drift moves y.
            if (magnitude == 0)
            {
                velocityX = velocityY = 0;
            }
            else
            {
                // Rebuild velocity at the adjusted speed along the same heading.
                velocityX = velocityX * newSpeed / magnitude;
                velocityY = velocityY * newSpeed / magnitude;
            }

            velocityY += this.drift;
        }

        return points;
    }
}
