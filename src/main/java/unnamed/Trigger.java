package unnamed;

/**
 * A room as scripts get it: its id (package number << 4 | index in the package) and its name.
 */
public final class Trigger {
    public int id;
    public String name;

    public Trigger(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
