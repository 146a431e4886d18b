package unnamed;

/**
 * A portal (kind 7): it can be targeted once one of its ids, up to a -1, names a usable entry.
 */
public final class ValueSprite extends TaggedWidget {
    public short[] ids;

    public ValueSprite(int id) {
        super(7, id);
    }
}
