/*
 * Plain record of public fields. Both constructors ignore their arguments, so every field keeps
 * its default.
 */
package unnamed;

final class ParsedEntry {
	public Object callback;
	public boolean ready;
	public int id;
	public Object result;
	public String label;
	public byte[] payload;
	public int length;
	public byte kind;

	private ParsedEntry(ResourceLoader owner) {
	}

	ParsedEntry(ResourceLoader owner, ParsedEntry access) {
		this(owner);
	}
}
