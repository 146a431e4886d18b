package unnamed;

import java.util.Hashtable;

/**
 * Static registry of countdowns, each referenced by the integer id that create returns.
 */
public final class Countdown
{
    // All active countdowns, keyed by their integer id.
    private static Hashtable countdowns = new Hashtable();

    private static IdGenerator idGenerator = new IdGenerator();

    // Configuration and start time recorded when a countdown begins.
    private int durationMs;
    private long startTime;
    private byte useSystemClock = 0;


    private Countdown(int durationMs)
    {
        this.durationMs = durationMs;
    }

    /** Creates a new countdown; a positive value is timed by Clock, otherwise by the system clock. */
    public static int create(int duration)
    {
        // Only the magnitude is kept as the duration, so -5000 and 5000 both give 5000 ms; the
        // sign only picks the clock.
        Countdown countdown = new Countdown(Math.abs(duration));

        if (duration > 0)
        {
            // Positive: count down against Clock.now().
            countdown.useSystemClock = 0;
            countdown.startTime = Clock.now();
        }
        else
        {
            // Zero or negative: count down against the system clock instead.
            countdown.useSystemClock = 1;
            countdown.startTime = System.currentTimeMillis();
        }

        int id = idGenerator.next();
        // Keys are boxed Integers, so every lookup boxes the id the same way to get an equal key.
        Countdown.countdowns.put(new Integer(id), countdown);
        return id;
    }

    /** Cancels a countdown by id. */
    public static void cancel(int id)
    {
        countdowns.remove(new Integer(id));
    }

    /** Cancels all countdowns. */
    public static void clearAll()
    {
        countdowns.clear();
    }

    /** Returns whole seconds left, or -1 for an unknown id. */
    public static int remainingSeconds(int id)
    {
        Countdown countdown;

        if ((countdown = (Countdown)countdowns.get(new Integer(id))) != null)
        {
            if (countdown.useSystemClock == 0)
            {
                // Integer division truncates toward zero: 2500 ms left gives 2, and anything from
                // -999 to 999 ms gives 0. After expiry the result goes negative, so -1 can also
                // come from a known id.
                return (countdown.durationMs - (int)(Clock.now() - countdown.startTime)) / 1000;
            }
            else
            {
                return (countdown.durationMs - (int)(System.currentTimeMillis() - countdown.startTime)) / 1000;
            }
        }
        else
        {
            return -1;
        }
    }

    /** Returns millis left, or -1 for an unknown id. */
    public static int remainingMillis(int id)
    {
        Countdown countdown;

        if ((countdown = (Countdown)countdowns.get(new Integer(id))) != null)
        {
            if (countdown.useSystemClock == 0)
            {
                // Goes negative once the duration has passed, so -1 here can also mean 1 ms
                // overdue.
                return countdown.durationMs - (int)(Clock.now() - countdown.startTime);
            }
            else
            {
                return countdown.durationMs - (int)(System.currentTimeMillis() - countdown.startTime);
            }
        }
        else
        {
            return -1;
        }
    }

    /** Restarts a countdown's timer from its own clock's now without changing its duration. */
    public static void restart(int id)
    {
        Countdown countdown;

        if ((countdown = (Countdown)countdowns.get(new Integer(id))) != null)
        {
            // The restart uses the clock chosen at create, so the two time bases are never mixed.
            countdown.startTime = countdown.useSystemClock == 0 ? Clock.now() : System.currentTimeMillis();
        }
    }
}
