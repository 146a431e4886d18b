package unnamed;

// Static helpers: big-endian reads from byte arrays and the integer geometry (angles in degrees, sine and cosine scaled by 10000) the VM, map, path and stage code share
public final class ByteReader {

    // Dropped before a room package loads (GameScriptHandler, native 20629)
    public static Object cache;
    // Non-null while a reader is active (GameScriptHandler, natives 20691-20692)
    public static Object current;

    /**
     * One generator is shared by every randomInRange call.
     */
    private static SeedRandom random = new SeedRandom();

    public static int readInt(byte[] b, int off) {
        return (b[off] & 0xFF) << 24 | (b[off + 1] & 0xFF) << 16 | (b[off + 2] & 0xFF) << 8 | (b[off + 3] & 0xFF);
    }

    public static short readShort(byte[] b, int off) {
        return (short) ((b[off] & 0xFF) << 8 | (b[off + 1] & 0xFF));
    }

    public static int sine(int degrees) {
        // The value is rounded to the nearest integer: sine(30) is 5000 and sine(45) is 7071.
        return (int) Math.floor(Math.sin(Math.toRadians(degrees)) * 10000 + 0.5);
    }

    public static int cosine(int degrees) {
        return (int) Math.floor(Math.cos(Math.toRadians(degrees)) * 10000 + 0.5);
    }

    // Largest r with r * r <= value; 0 for values below 1
    public static long sqrt(long value) {
        if (value <= 0)
            return 0;
        // The double root can be off by one for large values; the two loops correct it either way.
        long r = (long) Math.sqrt((double) value);
        while (r * r > value)
            r--;
        while ((r + 1) * (r + 1) <= value)
            r++;
        return r;
    }

    // Smallest r with r * r >= value: 10 gives 4
    public static int ceilSqrt(int value) {
        int r = (int) sqrt(value);
        return r * r < value ? r + 1 : r;
    }

    public static int distanceSq(int x1, int y1, int x2, int y2) {
        // This stays in int, so the two gaps must each stay below 46341.
        return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
    }

    public static int distance(int x1, int y1, int x2, int y2) {
        long dx = x2 - x1;
        long dy = y2 - y1;
        // This works in long, so wide gaps do not overflow. The result is rounded down: (0,0) to
        // (3,5) gives 5.
        return (int) sqrt(dx * dx + dy * dy);
    }

    // Rectangles are x, y, width, height; the point lies inside when it is on the left or top edge
    public static boolean containsPoint(int x, int y, int w, int h, int px, int py) {
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    // Boxes that only touch at an edge do not intersect
    public static boolean rectsIntersect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // (0,0,10,10) and (10,0,5,5) touch but do not intersect.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    // Component on axis (0 x, 1 y) of a move by amount in direction 0 down, 1 right, 2 left, 3 up,
    // as GameState turns the up, down, left and right keys into directions 3, 0, 2 and 1
    public static int delta(byte axis, int dir, int amount) {
        if (axis == 0) {
            if (dir == 2)
                return -amount;
            if (dir == 1)
                return amount;
        } else {
            if (dir == 0)
                return amount;
            if (dir == 3)
                return -amount;
        }
        // A direction off the given axis, or outside 0 to 3, gives 0.
        return 0;
    }

    // How far the box (x, y, w, h) can move in direction dir before it enters the cell; 0 when it is already in its way
    public static int clipMove(int cellX, int cellY, int cellW, int cellH, int x, int y, int w, int h, int dir) {
        int room;
        switch (dir) {
        case 0:
            room = cellY - (y + h);
            break;
        case 2:
            room = x - (cellX + cellW);
            break;
        case 1:
            room = cellX - (x + w);
            break;
        // Direction 3 and any other value measure upwards.
        default:
            room = y - (cellY + cellH);
        }
        // A box that overlaps the cell or lies past it gives a negative gap, which becomes 0.
        return room < 0 ? 0 : room;
    }

    // Direction (as delta numbers them) from the first point towards the second, on the longer axis; with fourWay false only left or right
    public static int heading(int x1, int y1, int x2, int y2, boolean fourWay) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        if (fourWay && Math.abs(dy) > Math.abs(dx))
            return dy > 0 ? 0 : 3;
        return dx < 0 ? 2 : 1;
    }

    public static int scaleBy(int value, int divisor) {
        // Division truncates toward zero, so -7 and 2 give -3; a divisor of 0 throws
        // ArithmeticException.
        return value / divisor;
    }

    public static void addInto(int[] dst, int[] src) {
        // src must be at least as long as dst.
        for (int i = 0; i < dst.length; i++)
            dst[i] += src[i];
    }

    // Grows the box dst (x, y, w, h) to hold the box src; an empty box takes the other one
    public static void union(int[] dst, int[] src) {
        // Only a box with both width and height 0 counts as empty.
        if (src[2] == 0 && src[3] == 0)
            return;
        if (dst[2] == 0 && dst[3] == 0) {
            System.arraycopy(src, 0, dst, 0, 4);
            return;
        }
        int right = Math.max(dst[0] + dst[2], src[0] + src[2]);
        int bottom = Math.max(dst[1] + dst[3], src[1] + src[3]);
        dst[0] = Math.min(dst[0], src[0]);
        dst[1] = Math.min(dst[1], src[1]);
        dst[2] = right - dst[0];
        dst[3] = bottom - dst[1];
    }

    // Angle in degrees whose tangent is ratio / 100
    public static int turnAngle(int ratio) {
        int r = Math.abs(ratio);
        int angle = 0;
        // Angles are stepped one degree at a time, comparing sine*100 with ratio*cosine so no
        // division is needed. The first angle whose tangent reaches the ratio wins: 100 gives 45,
        // and a huge ratio stops at 90.
        while (angle < 90 && (long) sine(angle) * 100 < (long) r * cosine(angle))
            angle++;
        return ratio < 0 ? -angle : angle;
    }

    // Uniform in lo..hi, both included
    public static int randomInRange(int lo, int hi) {
        // The bound is the number of values: 1 to 6 passes 6.
        return lo + random.nextBounded(hi - lo + 1);
    }
}
