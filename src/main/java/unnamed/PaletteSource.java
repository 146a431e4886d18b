package unnamed;

/**
 * An object that has colors and frame data.
 * 
 */
public interface PaletteSource {
	/**
	 * Returns the frame data.
	 */
	public Dictionary getFrame();

	/**
	 * Returns the colors.
	 */
	public int[] getColors();

	/**
	 * Sets the colors.
	 */
	public void setColors(int[] colors);
}
