package unnamed;

/**
 * A pointer event on a widget (kinds 144 press, 160 release, 192 drag): the position the pointer had.
 */
public final class FramedWidget extends Slot {
    /**
     * Set once by the constructor from the x and y given.
     */
    public Profiler position;

    public FramedWidget(int kind, Widget2 target, int x, int y) {
        super(kind, target);
        position = new Profiler(x, y);
    }
}
