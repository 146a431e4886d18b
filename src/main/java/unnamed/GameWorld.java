package unnamed;

import java.util.Vector;

/**
 * Holds the kind 2 actors that came with extra data.
 */
public final class GameWorld {
    /**
     * Static, so one list is shared by the whole client. Vector methods are synchronized.
     */
    public static Vector trackedSprites = new Vector();
}
