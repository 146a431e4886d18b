package unnamed;

final class ParsedEntry {
	public Object value;
	public boolean enabled;
	public int index;
	public Object extra;
	public String label;
	public byte[] payload;
	public int length;
	public byte kind;

	/**
	 * The owner argument is not stored.
	 */
	private ParsedEntry(ResourceLoader owner) {
	}

	ParsedEntry(ResourceLoader owner, ParsedEntry access) {
		this(owner);
	}
}
