package unnamed;

/**
 * A box with a width and height
 * 
 */
public final class SizedWidget extends Entity {
	private int width;

	private int height;

	/**
	 * The size is fixed at construction; there is no setter.
	 */
	public SizedWidget(int type, int w, int h) {
		super(type);
		width = w;
		height = h;
	}

	public final int getWidth() {
		return width;
	}

	public final int getHeight() {
		return height;
	}
}
