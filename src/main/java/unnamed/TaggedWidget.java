package unnamed;

/**
 * A world actor tagged with the server's reference id, by which scripts find it and read it back.
 */
public class TaggedWidget extends Npc {
    /**
     * This class never sets refId, so it is 0 until assigned.
     */
    public int refId;

    public TaggedWidget(int kind, int id) {
        super(kind, id);
    }
}
