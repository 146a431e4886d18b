package unnamed;

/** Advances a point along a curve whose step and angle evolve: grows by stepDelta, turns by an amount derived from decay/step. */
public final class HelixPath implements Solver
{
    private int step;
    private int stepDelta;
    private int decay;
    private int angle;
    private int jitter;


    public final void setParam(int key, int value)
    {
        switch (key)
        {
            case 0:
                this.step = value;
                break;

            case 1:
                this.stepDelta = value;
                break;

            case 2:
                this.decay = value;
                break;

            case 3:
                // Heading and jitter are kept in whole degrees. For example, 4550 becomes 45.
                this.angle = value / 100;
                break;

            case 4:
                this.jitter = value / 100;
        }
    }

    public final int[][] computeMatrix(int x, int y, int count, SeedRandom random)
    {
        int currentStep = this.step;
        int heading = this.angle;

        // Apply a random angle jitter once, if configured.
        if (this.jitter > 0)
        {
            // Subtracting jitter from a draw below 2 * jitter centres the offset on zero.
            heading += random.nextBounded(this.jitter << 1) - this.jitter;
        }

        // Java % keeps the sign. After each turn below, 360 is added or subtracted only once.
        int direction = heading % 360;
        int[][] points = new int[count][2];
        // Positions are kept in hundredths so that small steps add up. Points are stored back in
        // whole pixels.
        x *= 100;
        y *= 100;

        for (int k = 0; k < count; ++k)
        {
            // Each point is recorded before the move, so points[0] is the start.
            points[k][0] = x / 100;
            points[k][1] = y / 100;

            // Turn each step by an amount derived from the decay and the current step.
            if ((direction -= ByteReader.turnAngle(this.decay * 100 / currentStep)) < 0)
            {
                direction += 360;
            }
            else if (direction >= 360)
            {
                direction -= 360;
            }

            // Advance position and grow the step.
            x += currentStep * ByteReader.cosine(direction) / 10000;
            y -= currentStep * ByteReader.sine(direction) / 10000;
            currentStep += this.stepDelta;
        }

        return points;
    }
}
