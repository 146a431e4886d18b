package unnamed;

/**
 * An object that has colors and frame data.
 * 
 */
public interface PaletteSource {
	/**
	 * Returns the frame data.
	 */
	public Dictionary getStorage();

	/**
	 * Returns the colors.
	 */
	public int[] getLayerWeights();

	/**
	 * Sets the colors.
	 */
	public void setLayerWeights(int[] colors);
}
