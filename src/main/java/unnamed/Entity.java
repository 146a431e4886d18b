/*
 * Holds a kind value fixed at construction and exposed read-only.
 */
package unnamed;

public class Entity {
    private int value;

    protected Entity(int val) {
        this.value = val;
    }

    public final int getKind() {
        return value;
    }
}
