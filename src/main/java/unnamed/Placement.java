package unnamed;

/**
 * Entity with a position.
 */
public final class Placement extends Entity {
    /**
     * Position of the entity.
     */
    public Profiler position;

    /**
     * Position is stored in a new Profiler holding x and y.
     */
    public Placement(int type, int x, int y)
    {
	super(type);
	position = new Profiler();
	position.x = x;
	position.y = y;
    } 
}
