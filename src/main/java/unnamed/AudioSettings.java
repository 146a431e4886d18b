package unnamed;

/**
 * The sound volume scripts set, 0 to 100.
 */
public final class AudioSettings {
    /**
     * The volume starts full. Nothing in this class keeps it within 0 to 100.
     */
    public static int volume = 100;
}
