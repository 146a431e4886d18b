package unnamed;

/**
 * What the map view follows: target, or the player while it is null; a frozen camera stays put.
 * The view origin itself is Colors.viewX and viewY.
 */
public final class Camera {
    public static Widget target;
    public static boolean frozen;

    /** Follows the player again, unfrozen. */
    public final void reset() {
        // Both fields are static, so resetting any instance resets the one camera.
        target = null;
        frozen = false;
    }
}
