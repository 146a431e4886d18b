package unnamed;

// The game clock in milliseconds: time since the start until the server sets it (opcode 103), and
// the frame counter the animations step by
public final class Clock {
    public static int ticks;
    private static long base = System.currentTimeMillis();

    public static int now() {
        // The cast wraps after 2^31 ms, about 24.8 days.
        return (int) (System.currentTimeMillis() - base);
    }

    public static void setTime(int time) {
        // After setTime(t), now() returns t plus the time passed since.
        base = System.currentTimeMillis() - time;
    }
}
