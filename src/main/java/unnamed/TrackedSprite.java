package unnamed;

/**
 * An actor of kind 2, with the server's reference ids and optional extra bytes.
 */
public final class TrackedSprite extends TaggedWidget {
    public short subId;
    public byte[] extra;

    public TrackedSprite(int id) {
        super(2, id);
    }
}
