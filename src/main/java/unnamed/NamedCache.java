package unnamed;

import java.util.Hashtable;

/**
 * Static cache of at most 12 entries; size tracks the Hashtable's count and must change only
 * together with it.
 */
public final class NamedCache
{
    private static int maxSize = 12;
    private static int size = 0;
    private static Hashtable entries = new Hashtable(maxSize);


    /** Registers or overwrites an entry; fails when the cache is full and the key is new. */
    public static boolean register(String key, String value)
    {
        // Overwriting an existing key does not count toward the limit, so a full cache still
        // accepts updates to existing keys. A null key makes the Hashtable throw
        // NullPointerException.
        if (entries.get(key) != null)
        {
            // Key already exists — overwrite it.
            entries.put(key, new NamedValue(key, value, true));
            return true;
        }
        else if (size < maxSize)
        {
            entries.put(key, new NamedValue(key, value, true));
            ++size;
            return true;
        }
        else
        {
            return false;
        }
    }

    /** Returns the entry for {@code key}, or null if absent. */
    public static NamedValue get(String key)
    {
        return (NamedValue)entries.get(key);
    }

    /** Removes the entry for {@code key} if present. */
    public static void unregister(String key)
    {
        if (entries.get(key) != null)
        {
            entries.remove(key);
            // Decremented only when the key was present, so size never drops below the real entry
            // count.
            --size;
        }
    }

    /** Closes every registered player and forgets all entries. */
    public static void flush()
    {
        java.util.Enumeration e = entries.elements();
        while (e.hasMoreElements())
        {
            NamedValue entry = (NamedValue)e.nextElement();
            if (entry.player != null)
                entry.player.close();
        }
        // Clearing happens after every player is closed, so no entry is forgotten while its player
        // is still open.
        entries.clear();
        size = 0;
    }
}
