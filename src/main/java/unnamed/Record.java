package unnamed;

/**
 * Raw record.
 */
final class Record {
    /**
     * Record name.
     */
    String name;

    /**
     * Record type.
     */
    byte type;

    /**
     * Size, count and flag of the record, as read elsewhere.
     */
    int size;

    int count;

    boolean flagged;

    /**
     * Record data block.
     */
    byte[] data;
}
