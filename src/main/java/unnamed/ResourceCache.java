/*
 * Has only a constructor; instances keep no fields.
 */
package unnamed;

import java.util.Hashtable;

public final class ResourceCache {

    public ResourceCache() {
        new Hashtable();
    }

}
